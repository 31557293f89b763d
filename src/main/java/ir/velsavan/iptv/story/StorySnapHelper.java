/*
 * Snaps a paging RecyclerView one item at a time, with a quicker snap animation than
 * PagerSnapHelper's default. createSnapScroller builds a smooth scroller that asks the helper for
 * the remaining snap distance once the target view is laid out, then decelerates onto it using a
 * custom per-pixel speed and a capped scroll time.
 */
package ir.velsavan.iptv.story;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.messenger.ApplicationLoader;

public class StorySnapHelper extends PagerSnapHelper {
    @Override
    protected LinearSmoothScroller createSnapScroller(final RecyclerView.LayoutManager layoutManager) {
        // A scroller can't aim at a position without scroll vectors, so no custom scroller is made
        // for such a layout manager.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new LinearSmoothScroller(ApplicationLoader.applicationActivity) {

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int distanceX, distanceY;
                int[] snapDistances = StorySnapHelper.this.calculateDistanceToFinalSnap(layoutManager, targetView);
                distanceX = snapDistances[0];
                distanceY = snapDistances[1];
                // A view that is already snapped gives zero distance and so zero time, and the
                // action is then left unchanged.
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(distanceX), Math.abs(distanceY)));
                if (time > 0) {
                    action.update(distanceX, distanceY, time, mDecelerateInterpolator);
                }

            }

            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                // 25 ms per inch divided by the screen density gives milliseconds per pixel; at
                // 480 dpi that is about 0.052 ms per pixel.
                float MILLISECONDS_PER_INCH = 25f;
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Each scroll is capped at 200 ms. The deceleration time in onTargetFound is
                // derived from this method, so the cap also keeps long snaps short.
                return Math.min(200, super.calculateTimeForScrolling(dx));
            }
        };
    }
}
