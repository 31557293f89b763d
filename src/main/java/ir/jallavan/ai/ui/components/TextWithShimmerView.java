/*
 * Draws a TextView's text with a light band sweeping across it. The shader is a diagonal
 * base-glow-base gradient, rebuilt on every measure. While shimmer is on, each frame shifts it
 * left by an amount based on elapsed time, applies it to the text paint and schedules the next
 * frame.
 */
package ir.jallavan.ai.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

public class TextWithShimmerView extends TextView {
    private boolean shimmerEnabled;
    private Shader gradient;
    /**
     * Read as seconds in onDraw: at 2, the gradient moves two widths in 2 s, or one width per
     * second.
     */
    private final long shimmerDuration = 2;
    private long lastFrameTime = 0;
    private final int[] colors;
    private float translateX;
    private final Matrix matrix = new Matrix();

    public TextWithShimmerView(Context context, int baseColor, int glowColor) {
        super(context);

        colors = new int[]{baseColor, glowColor, baseColor};
    }

    public TextWithShimmerView(Context context) {
        // Default colors: white at alpha 51, about 20% opacity, with a full white glow.
        this(context, ColorUtils.setAlphaComponent(Color.WHITE, 51), Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateShader();
    }

    private void updateShader() {
        gradient = new LinearGradient(0, 0, getMeasuredWidth(), getMeasuredHeight(), colors, new float[]{0, .5f, 1f}, Shader.TileMode.CLAMP);
        matrix.reset();
    }

    public void startShimmer(boolean shimmerEnabled) {
        // Repeated calls with the same value do nothing, so the sweep keeps its position.
        if (shimmerEnabled == this.shimmerEnabled) return;

        translateX = 0;
        lastFrameTime = 0;

        this.shimmerEnabled = shimmerEnabled;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (gradient == null) return;

        if (shimmerEnabled) {
            long butterfliesFrameTime = SystemClock.uptimeMillis();
            // The first frame after enabling only records the time, so no step is taken with a
            // delta measured from zero.
            if (lastFrameTime == 0) {
                lastFrameTime = butterfliesFrameTime;
                postInvalidateOnAnimation();
                return;
            }

            long timeDt = butterfliesFrameTime - lastFrameTime;
            lastFrameTime = butterfliesFrameTime;

            // For a 300 px wide view the speed is 300 * 2 / 2 = 300 px/s, so translateX goes from
            // 0 to -300 in 1 s, then wraps to 300 and takes 2 s per full pass.
            float translationSpeed = getMeasuredWidth() * 2f / shimmerDuration;
            translateX -= translationSpeed * (timeDt / 1000.0f);
            // Once the band is more than one width to the left, it jumps to one width to the right
            // and the sweep restarts.
            if (translateX < -getMeasuredWidth()) {
                translateX = getMeasuredWidth();
            }

            matrix.setTranslate(translateX, 0);
            gradient.setLocalMatrix(matrix);

            getPaint().setShader(gradient);

            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops scheduling frames once detached; a later startShimmer(true) restarts the sweep
        // from zero because the flag no longer matches.
        shimmerEnabled = false;
    }
}
