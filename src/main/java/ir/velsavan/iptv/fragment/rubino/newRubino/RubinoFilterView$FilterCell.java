/*
 * A tappable filter cell that shrinks slightly while pressed and reports a short tap to a
 * listener. The press animation drives scaleState through its getter and setter, which also swap
 * the label colour. When selected, the cell draws a rounded outline over its children. The outline
 * follows the aspectRatioFrameLayout child and is recomputed whenever layout changes.
 */
package ir.velsavan.iptv.fragment.rubino.newRubino;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import org.melriria.messenger.AndroidUtilities;

class RubinoFilterView$FilterCell extends FrameLayout {
    private int unactiveTextColorKey;
    private int activeTextColorKey;

    private FrameLayout aspectRatioFrameLayout;
    private TextView textView;

    public boolean selected;
    public boolean isScaleDown;
    private float scaleState;
    private Animator checkAnimator;
    private Paint paint;
    private float STROKE_WIDTH;
    private RectF rectF;

    private RubinoFilterView$OnFilterClicked listener;


    /**
     * Returning false lets the framework skip the offscreen layer when alpha is applied to this
     * cell.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    private float startX, startY;

    /**
     * ACTION_DOWN returns true so the cell keeps receiving the rest of the gesture; every path
     * ends by consuming the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            updateScaleState(true, true);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            updateScaleState(false, true);

            // Treat the gesture as a click only if the finger barely moved
            int diffX = (int) Math.abs(event.getX() - startX);
            int diffY = (int) Math.abs(event.getY() - startY);
            // Only an UP that moved less than 32dp on both axes reaches the listener; a cancelled
            // press never does.
            if (listener != null && event.getAction() == MotionEvent.ACTION_UP && diffX < AndroidUtilities.dp(32) && diffY < AndroidUtilities.dp(32)) {
                listener.onClick(this);
            } else {
                // Reapplies the selection colour that the press state overrode in setScaleState.
                setSelected(selected);
            }
            return true;
        }
        return true;
    }

    /**
     * Cancels any running press animation first so two animators never write scaleState at once.
     * ObjectAnimator with one value animates from the current getScaleState() to 1 when pressed or
     * 0 when released, over 200 ms.
     */
    public void updateScaleState(boolean isScaleDown, boolean animated) {
        this.isScaleDown = isScaleDown;
        if (checkAnimator != null) {
            checkAnimator.cancel();
        }


        if (animated) {
            checkAnimator = ObjectAnimator.ofFloat(this, "scaleState", isScaleDown ? 1f : 0f);
            checkAnimator.setDuration(200);
            checkAnimator.start();
        } else {
            setScaleState(isScaleDown ? 1f : 0f);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        textView.setTextColor(selected ? activeTextColorKey : unactiveTextColorKey);
    }

    @Keep
    public float getScaleState() {
        return scaleState;
    }

    @Keep
    public void setScaleState(float scaleState) {
        this.scaleState = scaleState;
        // A state of 1 gives 1 - 0.06 = 0.94, so a fully pressed cell is drawn at 94% size.
        float val = 1f - scaleState * 0.06f;
        this.setScaleX(val);
        this.setScaleY(val);

        // While pressed, the label uses the active colour even if the cell is not selected.
        this.textView.setTextColor((isScaleDown || selected) ? activeTextColorKey : unactiveTextColorKey);

        invalidate();
    }


    /**
     * Drawing after super puts the selection outline above the children, with 8dp corners.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected) {
            canvas.drawRoundRect(rectF, AndroidUtilities.dp(8), AndroidUtilities.dp(8), paint);
        }
    }

    protected RubinoFilterView$FilterCell() {
        super(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The outline is inset by half the stroke width, because a stroke is centred on its
            // path; this keeps it inside the child's bounds.
            rectF.set(aspectRatioFrameLayout.getLeft() + STROKE_WIDTH / 2, aspectRatioFrameLayout.getTop() + STROKE_WIDTH / 2, aspectRatioFrameLayout.getRight() - STROKE_WIDTH / 2, aspectRatioFrameLayout.getBottom() - STROKE_WIDTH / 2);
        }

    }
}
