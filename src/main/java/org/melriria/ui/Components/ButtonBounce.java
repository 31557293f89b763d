package org.melriria.ui.Components;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Press state of a drawn button inside a view. Pressing and releasing animate a press progress
 * between 0 and 1 (quick in, slower back out) and redraw the owning view on every step.
 */
public class ButtonBounce {

    private final View view;
    private boolean pressed;
    private float pressedProgress;
    private ValueAnimator animator;

    public ButtonBounce(View viewToInvalidate) {
        this.view = viewToInvalidate;
    }

    public void setPressed(boolean pressed) {
        if (this.pressed == pressed) {
            return;
        }
        this.pressed = pressed;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(pressedProgress, pressed ? 1f : 0f);
        animator.addUpdateListener(a -> {
            pressedProgress = (float) a.getAnimatedValue();
            if (view != null) {
                view.invalidate();
            }
        });
        animator.setDuration(pressed ? 60 : 220);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.start();
    }
}
