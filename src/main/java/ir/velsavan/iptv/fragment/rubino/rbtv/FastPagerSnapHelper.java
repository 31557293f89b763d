/*
 * Keeps its own reference to the RecyclerView when attached, because the scroller it creates needs
 * the list's Context and LayoutManager. The returned scroller measures the distance from the found
 * target view to its snap position and animates that distance with a decelerating curve. Both its
 * speed per pixel and its cap on scrolling time are overridden so the snap is quicker.
 */
package ir.velsavan.iptv.fragment.rubino.rbtv;

import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a vertical reels list one page at a time, like {@link PagerSnapHelper}, but settles on
 * the page faster: the snap scroll moves at 40 ms per inch (the default is 100) and takes at most
 * 250 ms.
 */
public class FastPagerSnapHelper extends PagerSnapHelper {

    private static final float MILLISECONDS_PER_INCH = 40f;
    private static final int MAX_SCROLL_ON_FLING_DURATION = 250;

    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        // Returning null tells PagerSnapHelper there is no scroller, so no snap animation is
        // started for a fling.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) || recyclerView == null) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(android.view.View targetView, RecyclerView.State state, Action action) {
                if (recyclerView == null || recyclerView.getLayoutManager() == null) {
                    return;
                }
                int[] snapDistances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);
                int dx = snapDistances[0];
                int dy = snapDistances[1];
                // The time is based on the larger of the two distances, since the list moves along
                // only one axis.
                int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The result is in milliseconds per pixel. At 420 dpi, 40/420 is about 0.095, so a
                // 2000px page would take about 190ms before the cap.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Caps every scrolling time at 250ms, however far away the target is.
                return Math.min(MAX_SCROLL_ON_FLING_DURATION, super.calculateTimeForScrolling(dx));
            }
        };
    }
}
