/*
 * Overlays outlines of the sharp region: the inner shape in full white and the outer edge of the
 * falloff in fainter white. The centre comes from centerPoint, scaled from its parent's size to
 * this view's size, or is the view's centre while centerPoint is null. The public fields are set
 * directly and take effect on the next draw; setType switches the shape and can fade the view in.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.Point;

/**
 * Draws the part of the picture that the blur leaves sharp, over the preview: a circle (radial,
 * type 0) or a band at the given angle (linear, type 1) around centerPoint. size is the sharp
 * part and falloff the soft edge, both as fractions of the view's width.
 */
public class SSHPhotoFilterBlurControl extends View {

    /**
     * Any other type value is drawn as the linear band.
     */
    public static final int TYPE_RADIAL = 0;

    public Point centerPoint;
    public float falloff = 0.15f;
    public float size = 0.35f;
    /** Radians. */
    public float angle;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int type;

    public SSHPhotoFilterBlurControl(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    /**
     * With animated, the view restarts from fully transparent on each call and fades in over 200
     * ms.
     */
    public void setType(int type, boolean animated) {
        this.type = type;
        if (animated) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float cx = width / 2f;
        float cy = getHeight() / 2f;
        if (centerPoint != null) {
            // With a parent size, x is a pixel position in that parent and is rescaled; otherwise
            // it is taken as a fraction of the width. E.g. x 150 in a parent 300 wide, on a view
            // 600 wide, gives cx 300.
            cx = centerPoint.parentWidth > 0 ? centerPoint.x / centerPoint.parentWidth * width : centerPoint.x * width;
            cy = centerPoint.parentHeight > 0 ? centerPoint.y / centerPoint.parentHeight * getHeight() : centerPoint.y * getHeight();
        }
        // Both distances use the width, even for the band; on a view 1000px wide the defaults give
        // 350 and 500.
        float inner = size * width;
        float outer = (size + falloff) * width;
        if (type == TYPE_RADIAL) {
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, inner, paint);
            paint.setAlpha(120);
            canvas.drawCircle(cx, cy, outer, paint);
        } else {
            canvas.save();
            // Rotating the canvas about the centre lets the band be drawn as plain horizontal
            // lines.
            canvas.rotate((float) Math.toDegrees(angle), cx, cy);
            float half = Math.max(width, getHeight());
            paint.setAlpha(255);
            canvas.drawLine(cx - half, cy - inner, cx + half, cy - inner, paint);
            canvas.drawLine(cx - half, cy + inner, cx + half, cy + inner, paint);
            paint.setAlpha(120);
            canvas.drawLine(cx - half, cy - outer, cx + half, cy - outer, paint);
            canvas.drawLine(cx - half, cy + outer, cx + half, cy + outer, paint);
            canvas.restore();
        }
    }
}
