/*
 * Paints a solid rectangle plus one radial gradient per colour, each ending transparent.
 * onBoundsChange rebuilds every gradient shader whenever the bounds change, and draw paints the
 * background and then the glows in array order, so later colours lie on top.
 */
package ir.jallavan.ai.ui.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A solid background with soft colour glows over it. Glow i of n is centred at
 * ((1 - (i + 0.5) / n) * width, (i + 0.5) / n * height), so the glows run from the top right to the
 * bottom left, and fades from its colour to transparent over 3/4 of the longer side.
 */
public class RadialGradientBackgroundDrawable extends Drawable {

    private final int backgroundColor;
    private final int[] colors;
    private final Paint backgroundPaint = new Paint();
    private final Paint[] gradientPaints;

    public RadialGradientBackgroundDrawable(int backgroundColor, int[] colors) {
        this.backgroundColor = backgroundColor;
        this.colors = colors;
        backgroundPaint.setColor(backgroundColor);
        gradientPaints = new Paint[colors.length];
        for (int i = 0; i < colors.length; i++) {
            gradientPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int n = colors.length;
        // The radius is at least 1 because RadialGradient rejects a radius of zero or less, which
        // empty bounds would give.
        float radius = Math.max(1, Math.max(bounds.width(), bounds.height()) * 0.75f);
        for (int i = 0; i < n; i++) {
            // With two colours on 1000x400 bounds, fractions 0.25 and 0.75 give centres (750, 100)
            // and (250, 300), both with radius 750.
            float fraction = (i + 0.5f) / n;
            float cx = bounds.left + (1 - fraction) * bounds.width();
            float cy = bounds.top + fraction * bounds.height();
            // Keeps the colour's RGB with alpha 0 as the gradient's outer stop.
            int transparent = colors[i] & 0x00ffffff;
            gradientPaints[i].setShader(new RadialGradient(cx, cy, radius, colors[i], transparent, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, backgroundPaint);
        for (Paint paint : gradientPaints) {
            canvas.drawRect(bounds, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Scales the background colour's own alpha: a colour with alpha 0x80 at setAlpha(255)
        // stays 128, and an opaque one at setAlpha(128) gives 128. The glow paints take the given
        // alpha directly.
        backgroundPaint.setAlpha(Color.alpha(backgroundColor) * alpha / 255);
        for (Paint paint : gradientPaints) {
            paint.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        for (Paint paint : gradientPaints) {
            paint.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reports OPAQUE only while the background paint is fully opaque.
        return backgroundPaint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
