/*
 * Draws a round-capped stroke icon centred in its bounds: two crossing diagonals for close, or a
 * horizontal shaft plus two head strokes from its left end for back. Colour and alpha go to the
 * single Paint, and each change invalidates the drawable so it redraws.
 */
package org.melriria.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import org.melriria.messenger.AndroidUtilities;

/** The icon of a back button drawn in code: an arrow pointing left, or a cross when made for closing. */
public class BackDrawable extends android.graphics.drawable.Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean close;

    public BackDrawable(boolean close) {
        this.close = close;
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float half = AndroidUtilities.dp(8);
        if (close) {
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, paint);
            canvas.drawLine(cx - half, cy + half, cx + half, cy - half, paint);
        } else {
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            // Each head stroke runs from the tip, a quarter of half back along the shaft and three
            // quarters of half out to the side. With half at 8, they end at (cx−2, cy−6) and
            // (cx−2, cy+6).
            canvas.drawLine(cx - half, cy, cx - half / 4f, cy - half * 3 / 4f, paint);
            canvas.drawLine(cx - half, cy, cx - half / 4f, cy + half * 3 / 4f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because only the strokes are painted and the rest of the bounds stays clear.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
