package org.melriria.ui.Components;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls a list to a position, at once or with a smooth scroll. A far smooth scroll first jumps
 * to one screen before the target, on the side set by the scroll direction, and glides from
 * there.
 */
public class RecyclerAnimationScrollHelper {

    public static final int SCROLL_DIRECTION_UNSET = -1;
    /** The target is reached from the rows after it (higher positions). */
    public static final int SCROLL_DIRECTION_DOWN = 0;
    /** The target is reached from the rows before it (lower positions). */
    public static final int SCROLL_DIRECTION_UP = 1;

    private final RecyclerListView recyclerView;
    private final LinearLayoutManager layoutManager;
    private int scrollDirection = SCROLL_DIRECTION_UNSET;
    private AnimationCallback animationCallback;

    public RecyclerAnimationScrollHelper(RecyclerListView recyclerView, LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    /** Told when a smooth scroll starts and when it has ended. */
    public void setAnimationCallback(AnimationCallback animationCallback) {
        this.animationCallback = animationCallback;
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
    }

    /**
     * Brings the position into view, offset pixels from its edge: its bottom edge when bottom is
     * set (the end of the list's layout direction), otherwise its top.
     */
    public void scrollToPosition(int position, int offset, boolean bottom, boolean smooth) {
        recyclerView.stopScroll();
        if (!smooth) {
            layoutManager.scrollToPositionWithOffset(position, offset);
            return;
        }
        int visible = layoutManager.getChildCount();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (visible > 0 && first != RecyclerView.NO_POSITION && scrollDirection != SCROLL_DIRECTION_UNSET
                && (position < first - visible || position > last + visible)) {
            int itemCount = layoutManager.getItemCount();
            int start = scrollDirection == SCROLL_DIRECTION_DOWN ? position + visible : position - visible;
            layoutManager.scrollToPosition(Math.max(0, Math.min(itemCount - 1, start)));
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return bottom ? SNAP_TO_END : SNAP_TO_START;
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference) + (bottom ? -offset : offset);
            }

            @Override
            protected void onStop() {
                super.onStop();
                if (animationCallback != null) {
                    animationCallback.onEndAnimation();
                }
            }
        };
        scroller.setTargetPosition(position);
        if (animationCallback != null) {
            animationCallback.onStartAnimation();
        }
        layoutManager.startSmoothScroll(scroller);
    }

    /**
     * Adapter of a list scrolled by this helper.
     */
    public abstract static class AnimatableAdapter extends RecyclerListView.SelectionAdapter {
    }

    /**
     * Hooks around a scroll animation; each does nothing unless overridden.
     */
    public static class AnimationCallback {

        public void onStartAnimation() {
        }

        public void onEndAnimation() {
        }

        public void recycleView(View view) {
        }
    }
}
