/*
 * Draws three white dots in a row that grow and brighten in turn, timed from when the drawable was
 * created rather than by an animator. Each draw works out every dot's phase from the elapsed time
 * and then asks for another draw, so the animation runs for as long as the drawable is shown.
 * stop() ends it for good: later draws paint nothing and request no further frames.
 */
package ir.jallavan.rghapp.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** Three white dots that pulse one after another, until {@link #stop()}. */
public class SSHLoadingDotsDrawable extends Drawable {

    /**
     * Length of one full pulse; each dot runs a third of this behind the dot before it.
     */
    private static final long CYCLE_MS = 900;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long startTime = SystemClock.elapsedRealtime();
    private boolean stopped;

    public SSHLoadingDotsDrawable() {
        paint.setColor(0xffffffff);
    }

    public void stop() {
        stopped = true;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (stopped) {
            return;
        }
        Rect bounds = getBounds();
        // The radius fits the height, and at full scale the row of three dots spans 8 radii, so it
        // stays within 80% of the width.
        float radius = Math.min(bounds.height() / 2f, bounds.width() / 10f);
        float step = radius * 3f;
        float cx = bounds.centerX() - step;
        float cy = bounds.centerY();
        long elapsed = (SystemClock.elapsedRealtime() - startTime) % CYCLE_MS;
        for (int i = 0; i < 3; i++) {
            // Each dot peaks a third of a cycle after the one before it.
            float phase = ((elapsed / (float) CYCLE_MS) - i / 3f + 1f) % 1f;
            // Over phase 0..1 the sine gives scale 0.5 at both ends and 1 at phase 0.5; at 300 ms
            // dot 0 has phase 0.33 and scale about 0.93, while dot 1 has phase 0 and scale 0.5.
            float scale = 0.5f + 0.5f * (float) Math.sin(phase * Math.PI);
            // Alpha follows the scale, from 100 for a small dot up to 255 for a full one.
            paint.setAlpha((int) (100 + 155 * scale));
            canvas.drawCircle(cx + i * step, cy, radius * scale, paint);
        }
        // Requests the next frame at once; without this the dots would freeze after one draw.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
