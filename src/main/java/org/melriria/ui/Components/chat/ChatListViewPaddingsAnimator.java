/*
 * Keeps the last requested top padding, bottom padding and extra height. It applies them at once,
 * or through a 0-to-1 ValueAnimator that interpolates from the list's current paddings and the
 * current extra height. Each applied step sets the paddings and asks the list's parent for a new
 * layout, so during that layout the parent can read getCurrentAdditionalHeight.
 */
package org.melriria.ui.Components.chat;

import android.animation.ValueAnimator;

import org.melriria.ui.Components.RecyclerListView;

/**
 * Moves a chat list's top and bottom paddings, and an extra height its parent lays the list out
 * with, to new values, at once or over a short animation.
 */
public class ChatListViewPaddingsAnimator {

    private static final long DURATION = 250;

    private final RecyclerListView listView;
    private ValueAnimator animator;
    private int currentAdditionalHeight;
    /**
     * -1 so that the first call never matches and always applies its values.
     */
    private int targetTop = -1;
    private int targetBottom = -1;
    private int targetAdditionalHeight;

    public ChatListViewPaddingsAnimator(RecyclerListView listView) {
        this.listView = listView;
    }

    /**
     * The extra height, in pixels, at the current point of the animation.
     */
    public int getCurrentAdditionalHeight() {
        return currentAdditionalHeight;
    }

    public void setPaddings(int paddingTop, int paddingBottom, int additionalHeight, boolean animated) {
        // If the targets equal the last request, it returns at once and any running animation goes
        // on.
        if (paddingTop == targetTop && paddingBottom == targetBottom && additionalHeight == targetAdditionalHeight) {
            return;
        }
        targetTop = paddingTop;
        targetBottom = paddingBottom;
        targetAdditionalHeight = additionalHeight;
        // A running animation is cancelled so two animators never write the paddings together; the
        // new one starts from wherever the old one stopped.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // A list that is not attached gets the values at once, with no animation.
        if (!animated || !listView.isAttachedToWindow()) {
            apply(paddingTop, paddingBottom, additionalHeight);
            return;
        }
        int fromTop = listView.getPaddingTop();
        int fromBottom = listView.getPaddingBottom();
        int fromAdditional = currentAdditionalHeight;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            // Example: top padding from 100 to 40 at t = 0.5 gives 100 + (40 - 100) * 0.5 = 70.
            apply(Math.round(fromTop + (paddingTop - fromTop) * t),
                    Math.round(fromBottom + (paddingBottom - fromBottom) * t),
                    Math.round(fromAdditional + (additionalHeight - fromAdditional) * t));
        });
        animator.setDuration(DURATION);
        animator.start();
    }

    private void apply(int top, int bottom, int additionalHeight) {
        currentAdditionalHeight = additionalHeight;
        // The padding is set only when it differs from the current one.
        if (listView.getPaddingTop() != top || listView.getPaddingBottom() != bottom) {
            listView.setPadding(listView.getPaddingLeft(), top, listView.getPaddingRight(), bottom);
        }
        // The parent lays out again on every step because it sizes the list with the extra height;
        // a list without a parent just keeps the values.
        if (listView.getParent() != null) {
            listView.getParent().requestLayout();
        }
    }
}
