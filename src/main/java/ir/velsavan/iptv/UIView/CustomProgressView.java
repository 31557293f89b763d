/*
 * Draws an animated busy sign: a faint full circle with a 100° arc that turns once every 1200 ms.
 * It defaults to 40dp with a 3dp stroke, and setSize and setProgressColor change these. onDraw
 * asks for the next frame while the view is visible.
 */
package ir.velsavan.iptv.UIView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** A turning arc over a faint circle: the busy sign of a running download. */
public class CustomProgressView extends View {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int sizePx;

    public CustomProgressView(Context context) {
        super(context);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);
        setSize(40, 3);
    }

    /** progressColor draws the arc; trackColor, at a quarter of its alpha, the circle behind it. */
    public void setProgressColor(int progressColor, int trackColor) {
        progressPaint.setColor(progressColor);
        trackPaint.setColor(trackColor);
        // Caps the track's alpha at 64 of 255: an opaque color ends at 64, while one already at 32
        // keeps 32.
        trackPaint.setAlpha(Math.min(trackPaint.getAlpha(), 64));
        invalidate();
    }

    public void setSize(int sizeDp, int strokeDp) {
        float density = getResources().getDisplayMetrics().density;
        sizePx = (int) (sizeDp * density);
        progressPaint.setStrokeWidth(strokeDp * density);
        trackPaint.setStrokeWidth(strokeDp * density);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps sizePx unless the parent's spec is exact or allows less.
        setMeasuredDimension(resolveSize(sizePx, widthMeasureSpec), resolveSize(sizePx, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // Centers a square of the shorter side and pulls it in by half the stroke so the stroke
        // stays inside. A 120x100 view with a 6 px stroke gives (13, 3, 107, 97).
        rect.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half, (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        canvas.drawOval(rect, trackPaint);
        // One turn per 1200 ms of uptime: 300 ms into a cycle gives 90°.
        float angle = (SystemClock.uptimeMillis() % 1200) * 360f / 1200f;
        canvas.drawArc(rect, angle, 100, false, progressPaint);
        // Invalidating only while VISIBLE stops the frame loop once the view is hidden.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
