/*
 * Draws a story ring around a center-cropped avatar image, chosen by status. NONE draws nothing,
 * UNCLICKED a gradient circle, LOADING a 270° arc turning once a second, and LIVE a circle in the
 * badge color with a rounded "LIVE" badge at the bottom. Padding of ring width plus gap keeps the
 * image inside the ring. setStatus stores the state and redraws.
 */
package ir.velsavan.iptv.UIView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round avatar with a story ring around it: none, an unseen-story gradient ring, a turning ring
 * while the stories load, or a red ring with a "LIVE" label.
 */
public class InsStoryAvatarView extends ImageView {

    public enum Status {
        NONE,
        UNCLICKED,
        LOADING,
        LIVE
    }

    private static final int RING_WIDTH_DP = 2;
    private static final int RING_GAP_DP = 2;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint livePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint liveTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private Status status = Status.NONE;

    public InsStoryAvatarView(Context context) {
        this(context, null);
    }

    public InsStoryAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.CENTER_CROP);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(RING_WIDTH_DP * density);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        livePaint.setColor(0xffe0245e);
        liveTextPaint.setColor(Color.WHITE);
        liveTextPaint.setTextSize(8 * density);
        liveTextPaint.setFakeBoldText(true);
        liveTextPaint.setTextAlign(Paint.Align.CENTER);
        // A 2dp ring plus a 2dp gap puts the image 4dp in from each edge, which is 8 px at density
        // 2.
        int inset = (int) ((RING_WIDTH_DP + RING_GAP_DP) * density);
        setPadding(inset, inset, inset, inset);
    }

    public void setStatus(Status status) {
        // Null counts as NONE, so onDraw never sees a null status.
        this.status = status == null ? Status.NONE : status;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drops any gradient built for the old size; UNCLICKED builds a new one on each draw
        // anyway.
        ringPaint.setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the ring and badge go over it.
        super.onDraw(canvas);
        if (status == Status.NONE) {
            return;
        }
        float half = ringPaint.getStrokeWidth() / 2;
        // Inset by half the stroke so the whole ring stays within the view.
        rect.set(half, half, getWidth() - half, getHeight() - half);
        if (status == Status.UNCLICKED) {
            // The gradient runs from the bottom-left corner to the top-right corner.
            ringPaint.setShader(new LinearGradient(0, getHeight(), getWidth(), 0, 0xfffeda75, 0xffd62976, Shader.TileMode.CLAMP));
            canvas.drawOval(rect, ringPaint);
        } else if (status == Status.LOADING) {
            ringPaint.setShader(null);
            ringPaint.setColor(0xffd62976);
            float angle = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
            canvas.drawArc(rect, angle, 270, false, ringPaint);
            // This redraw is unconditional, so the arc keeps turning for as long as status stays
            // LOADING.
            invalidate();
        } else if (status == Status.LIVE) {
            ringPaint.setShader(null);
            ringPaint.setColor(livePaint.getColor());
            canvas.drawOval(rect, ringPaint);
            float labelWidth = 26 * density;
            float labelHeight = 12 * density;
            float cx = getWidth() / 2f;
            // rect is reused for the badge: 26x12dp, centered horizontally and touching the bottom
            // edge, so it covers the ring there.
            rect.set(cx - labelWidth / 2, getHeight() - labelHeight, cx + labelWidth / 2, getHeight());
            canvas.drawRoundRect(rect, 3 * density, 3 * density, livePaint);
            // ascent is negative, so subtracting the average of descent and ascent puts the text's
            // middle on the badge's center line.
            float baseline = rect.centerY() - (liveTextPaint.descent() + liveTextPaint.ascent()) / 2;
            canvas.drawText("LIVE", cx, baseline, liveTextPaint);
        }
    }
}
