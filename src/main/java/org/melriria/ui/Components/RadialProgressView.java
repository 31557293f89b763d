/*
 * Draws a spinning 270° arc centred in the view. Each onDraw advances the rotation by the time
 * since the previous frame, then invalidates again while the view is visible, so every frame
 * schedules the next. The setters change the size or colour and redraw.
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
 * An endless spinner: an arc that turns around the centre of the view while it is shown.
 */
public class RadialProgressView extends View {

    /**
     * 0.36° per ms gives one full turn every 1000 ms.
     */
    private static final float ROTATION_DEGREES_PER_MS = 0.36f;
    private static final float ARC_SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int size;
    private float rotation;
    private long lastUpdateTime;

    public RadialProgressView(Context context) {
        this(context, null);
    }

    public RadialProgressView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        size = AndroidUtilities.dp(40);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(3));
        paint.setColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
    }

    /**
     * The spinner's diameter in pixels.
     */
    public void setSize(int value) {
        size = value;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();
        // The first frame moves nothing, and gaps are capped at 50 ms (18°), so the arc does not
        // jump after a pause or a hidden spell.
        long dt = lastUpdateTime == 0 ? 0 : Math.min(now - lastUpdateTime, 50);
        lastUpdateTime = now;
        rotation = (rotation + dt * ROTATION_DEGREES_PER_MS) % 360f;

        float cx = getMeasuredWidth() / 2f;
        float cy = getMeasuredHeight() / 2f;
        float half = size / 2f;
        rect.set(cx - half, cy - half, cx + half, cy + half);
        canvas.drawArc(rect, rotation, ARC_SWEEP, false, paint);
        // The redraw loop stops once the view is not VISIBLE, and a later draw restarts it.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
