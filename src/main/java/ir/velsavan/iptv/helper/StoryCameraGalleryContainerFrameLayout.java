package ir.velsavan.iptv.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the camera and gallery pages above the pager list that drives them. Every touch is also
 * fed to the pager list; once the list starts a vertical drag (allowed while {@link #scrollEnable}
 * is set) the gesture is taken from the pages and goes to the list alone.
 */
public class StoryCameraGalleryContainerFrameLayout extends FrameLayout {

    public boolean scrollEnable = true;
    private RecyclerView recyclerView;

    public StoryCameraGalleryContainerFrameLayout(Context context) {
        super(context);
    }

    public StoryCameraGalleryContainerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setScrollEnable(boolean scrollEnable) {
        this.scrollEnable = scrollEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (recyclerView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        forwardToRecyclerView(ev);
        return scrollEnable && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (recyclerView == null) {
            return super.onTouchEvent(ev);
        }
        forwardToRecyclerView(ev);
        return true;
    }

    private void forwardToRecyclerView(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(-recyclerView.getLeft(), -recyclerView.getTop());
        recyclerView.onTouchEvent(event);
        event.recycle();
    }
}
