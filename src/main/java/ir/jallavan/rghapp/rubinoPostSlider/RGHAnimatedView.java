/*
 * Shows one of two drawables, tinted with one of two colours, picked by isShowingFilledState.
 * Every constructor and setter ends in showState, so the image and the tint always match the
 * current state and colours. updateIcon changes the state and bounces the view (scale 1 to 1.3 and
 * back over 250 ms) only when animation is asked for and the view turns from outline to filled.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.rbmain.a.R;

/**
 * A two-state icon (like, bookmark): filled or outline, each with its own drawable and colour.
 * Turning filled with animation gives a short bounce.
 */
public class RGHAnimatedView extends ImageView {

    /**
     * Callers can read this field; writing it directly does not redraw, while updateIcon does.
     */
    public boolean isShowingFilledState;

    private int filledRes;
    private int outlineRes;
    private int filledColor;
    private int outlineColor;

    /** A heart, for likes. */
    public RGHAnimatedView(Context context) {
        this(context, R.drawable.new_rubino_tiny_heart_fill, R.drawable.new_rubino_tiny_heart_stroke, 0xFFFE3140, 0xFFFFFFFF);
    }

    /** From a layout: the bookmark icon for the view with id imageViewBookmark, else a heart. */
    public RGHAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getId() already holds the layout's id here, because super read the attributes first.
        if (getId() == R.id.imageViewBookmark) {
            filledRes = R.drawable.rubino_save_filled_24;
            outlineRes = R.drawable.rubino_save_outline_24;
        } else {
            filledRes = R.drawable.new_rubino_tiny_heart_fill;
            outlineRes = R.drawable.new_rubino_tiny_heart_stroke;
        }
        filledColor = 0xFFFE3140;
        // The outline colour here is black, while the one-argument constructor passes white.
        outlineColor = 0xFF000000;
        showState();
    }

    public RGHAnimatedView(Context context, int filledRes, int outlineRes, int filledColor, int outlineColor) {
        super(context);
        this.filledRes = filledRes;
        this.outlineRes = outlineRes;
        this.filledColor = filledColor;
        this.outlineColor = outlineColor;
        setScaleType(ScaleType.CENTER_INSIDE);
        showState();
    }

    public void setFilledAndrOutlineColor(int filledColor, int outlineColor) {
        this.filledColor = filledColor;
        this.outlineColor = outlineColor;
        showState();
    }

    public void updateIcon(boolean filled, boolean animated) {
        // changed is taken before the assignment, so asking for the state already shown redraws
        // but never bounces.
        boolean changed = filled != isShowingFilledState;
        isShowingFilledState = filled;
        showState();
        if (animated && changed && filled) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(this, SCALE_X, 1f, 1.3f, 1f),
                    ObjectAnimator.ofFloat(this, SCALE_Y, 1f, 1.3f, 1f));
            set.setDuration(250);
            set.start();
        }
    }

    private void showState() {
        setImageResource(isShowingFilledState ? filledRes : outlineRes);
        // SRC_IN keeps the drawable's shape and replaces its colours with the chosen one.
        setColorFilter(new PorterDuffColorFilter(isShowingFilledState ? filledColor : outlineColor, PorterDuff.Mode.SRC_IN));
    }
}
