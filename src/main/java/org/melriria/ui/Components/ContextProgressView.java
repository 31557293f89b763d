/*
 * Turns an arc by elapsed time, not by frame count. Each onDraw measures the time since the last
 * draw, advances the angle by 360 degrees per second of it, draws, and then calls invalidate to
 * ask for the next frame. The loop therefore runs as long as the view is drawn and visible.
 * Attaching and visibility changes reset the clock.
 */
package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/**
 * Small spinner for action bar items and bottom bars: a faint ring with a quarter arc turning
 * around it once a second while the view is shown. colorType 0 uses the dialog text colour, any
 * other value the colour of the Rubino action bar items.
 */
public class ContextProgressView extends View {

    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleRect = new RectF();
    private final int colorType;
    private float radOffset;
    private long lastUpdateTime;

    public ContextProgressView(Context context, int colorType) {
        super(context);
        this.colorType = colorType;
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(AndroidUtilities.dp(2));
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(AndroidUtilities.dp(2));
        outerPaint.setStrokeCap(Paint.Cap.ROUND);
        updateColors();
    }

    private void updateColors() {
        int color = Theme.getColor(colorType == 0 ? Theme.key_dialogTextBlack : Theme.key_rubinoBlackColor);
        outerPaint.setColor(color);
        innerPaint.setColor(color);
        // The alpha must be set after the colour, because Paint.setColor also sets alpha. In the
        // other order the faint ring would be fully opaque.
        innerPaint.setAlpha(0x33);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastUpdateTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        lastUpdateTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Capping the step at 50 ms keeps the arc from jumping after a pause in drawing. For
        // example, a 16 ms frame adds 360 * 16 / 1000 = 5.76 degrees.
        long dt = Math.min(now - lastUpdateTime, 50);
        lastUpdateTime = now;
        radOffset = (radOffset + 360 * dt / 1000f) % 360;

        int size = AndroidUtilities.dp(18);
        int x = (getMeasuredWidth() - size) / 2;
        int y = (getMeasuredHeight() - size) / 2;
        circleRect.set(x, y, x + size, y + size);
        canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), size / 2f, innerPaint);
        // The arc starts at the top (-90 degrees), shifted by the running offset, and always spans
        // a quarter turn.
        canvas.drawArc(circleRect, -90 + radOffset, 90, false, outerPaint);
        invalidate();
    }
}
