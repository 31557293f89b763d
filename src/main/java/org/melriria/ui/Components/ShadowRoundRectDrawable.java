package org.melriria.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.melriria.messenger.AndroidUtilities;

/**
 * A filled rounded rectangle with a soft shadow around it. The rectangle is inset by the shadow
 * size so the shadow stays inside the bounds.
 */
public class ShadowRoundRectDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int radius;
    private final int shadowSize;

    /**
     * Radius and shadow size are in dp.
     */
    public ShadowRoundRectDrawable(int radiusDp, int color, int shadowSizeDp) {
        radius = AndroidUtilities.dp(radiusDp);
        shadowSize = AndroidUtilities.dp(shadowSizeDp);
        paint.setColor(color);
        paint.setShadowLayer(shadowSize, 0, 0, Color.argb(64, 0, 0, 0));
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        rect.inset(shadowSize, shadowSize);
        canvas.drawRoundRect(rect, radius, radius, paint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
