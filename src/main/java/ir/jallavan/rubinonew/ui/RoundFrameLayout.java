package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * A FrameLayout that has rounded corners and edges.
 */
public class RoundFrameLayout extends FrameLayout {
    private final Path clipPath = new Path();
    private RectF rectF = new RectF();
    private final float cornerRadius;

    /**
     * Constructor for RoundFrameLayout.
     *
     * @param context This is the Context value.
     * @param cornerRadius This is the corner radius value of edges.
     */
    public RoundFrameLayout(Context context, float cornerRadius) {
        super(context);
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The clip path is rebuilt on every measure, so its rounded rectangle always matches the
        // measured size.
        clipPath.reset();
        rectF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping in dispatchDraw rounds only the children. This view's own background is drawn
        // earlier and stays unclipped.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
