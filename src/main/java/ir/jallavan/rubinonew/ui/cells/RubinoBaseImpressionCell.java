/*
 * Tracks how long a list cell stays visible and reports one impression once it has been on screen
 * long enough. On attach, a tick is posted to the shared rubino queue one step later. Each tick
 * hops to the UI thread, checks the visible fraction with isInRect, and then adds to viewTime or
 * resets it. Subclasses supply the switch, both thresholds, the data and the reporting sink.
 * Detaching cancels the tick and clears the count.
 */
package ir.jallavan.rubinonew.ui.cells;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import ir.jallavan.rubinonew.model.ImpressionDataObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.Utilities;

public abstract class RubinoBaseImpressionCell extends FrameLayout {
    private long stepInMilliSecond = 1000;
    public long viewTime = 0;
    private int listOrientation;
    public Runnable runnable;

    public RubinoBaseImpressionCell(Context context, int orient) {
        super(context);
        listOrientation = orient;
    }

    /**
     * Orientation 0 measures the visible fraction by height and any other value by width. The
     * fraction must strictly exceed minPercent, so 120 of 200 px (0.6) passes 0.5 while exactly
     * 0.5 fails.
     */
    public boolean isInRect(float minPercent) {
        Rect localRect = new Rect();
        boolean visible = getLocalVisibleRect(localRect);

        if (listOrientation == 0) {
            if (!visible || getHeight() <= 0)
                return false;
            return ((localRect.height() * 1f) / getHeight()) > minPercent;
        }

        if (!visible || getWidth() <= 0)
            return false;

        visible = ((localRect.width() * 1f) / getWidth()) > minPercent;

        return visible;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        viewTime = 0;
        // A leftover tick is posted at once and then unlinked, so when it runs, the identity check
        // below makes it return without counting.
        if (runnable != null) {
            Utilities.rubinoQueue.postRunnable(runnable);
            runnable = null;
        }
        if (isImpressionEnable()) {
            // Accumulates visible time every step and reports the impression once it exceeds the minimum duration
            runnable = new Runnable() {
                @Override
                public void run() {
                    final Runnable self = this;
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ticks from an earlier attach stop here.
                            if (runnable != self)
                                return;
                            if (isImpressionEnable() && isInRect(getMinPercent()))
                                viewTime += stepInMilliSecond;
                            else
                                viewTime = 0;

                            // With a 1000 ms step and a 2000 ms minimum, the report fires on the
                            // third visible tick (3000 > 2000). Reporting ends the chain, so each
                            // tick chain reports at most once.
                            if (viewTime > getMinDuration())
                                addToCollection(getImpressionData());
                            else
                                Utilities.rubinoQueue.postRunnable(self, stepInMilliSecond);
                        }
                    });
                }
            };
            Utilities.rubinoQueue.postRunnable(runnable, stepInMilliSecond);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (runnable != null) {
            Utilities.rubinoQueue.cancelRunnable(runnable);
            runnable = null;
        }
        viewTime = 0;
    }

    public abstract boolean isImpressionEnable();

    public abstract ImpressionDataObject getImpressionData();

    public abstract void addToCollection(ImpressionDataObject impressionDataObject);

    public abstract float getMinDuration();

    public abstract float getMinPercent();
}
