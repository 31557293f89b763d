package ir.jallavan.rghapp.rubinoPostSlider;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal row of count items, each itemWidth pixels wide with gap pixels between them, that
 * snaps to the nearest item when the user lets go. The listener hears when scrolling starts and
 * which item the row came to rest on.
 */
public class SSHHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollListener {
        void onStartScrolling();

        void onIdleScrolling(int index);
    }

    private final int count;
    private final int itemWidth;
    private final int gap;
    private OnScrollListener delegate;
    private boolean touching;
    private boolean scrolling;
    private int lastScrollX = -1;

    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (touching) {
                return;
            }
            if (getScrollX() != lastScrollX) {
                lastScrollX = getScrollX();
                postDelayed(this, 80);
                return;
            }
            int index = getNearestIndex();
            // An item that starts past the end of the row is reached at the furthest scroll.
            int target = Math.min(index * (itemWidth + gap), Math.max(0, getChildAt(0).getWidth() - getWidth() + getPaddingLeft() + getPaddingRight()));
            if (getScrollX() != target) {
                smoothScrollTo(target, 0);
                lastScrollX = -1;
                postDelayed(this, 80);
                return;
            }
            scrolling = false;
            if (delegate != null) {
                delegate.onIdleScrolling(index);
            }
        }
    };

    public SSHHorizontalScrollView(Context context, int count, int itemWidth, int gap) {
        super(context);
        this.count = count;
        this.itemWidth = itemWidth;
        this.gap = gap;
    }

    public void setDelegate(OnScrollListener delegate) {
        this.delegate = delegate;
    }

    private int getNearestIndex() {
        int step = Math.max(1, itemWidth + gap);
        int index = Math.round(getScrollX() / (float) step);
        return Math.max(0, Math.min(index, count - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(idleCheck);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            lastScrollX = -1;
            removeCallbacks(idleCheck);
            postDelayed(idleCheck, 80);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!scrolling && touching) {
            scrolling = true;
            if (delegate != null) {
                delegate.onStartScrolling();
            }
        }
    }
}
