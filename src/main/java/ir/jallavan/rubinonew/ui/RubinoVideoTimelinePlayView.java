/*
 * Draws a horizontally scrollable strip of video thumbnails with two trim handles, a fixed center
 * play marker and a seconds ruler, and reports handle and play positions to a delegate.
 * setVideoPath reads duration and size through MediaMetadataRetriever and derives the strip width
 * and thumbnail spacing. Whenever onDraw finds no frames and no task, it starts a chain of
 * background tasks that each fetch one thumbnail and append it to frames. Scrolling lives in two
 * shared values: offsetX shifts the whole content right while the timeline start is at or past the
 * center, and swipeX moves the strip left once offsetX has reached zero. Touch drags, flings
 * through computeScroll, edge auto-scroll and setProgress all update these two values, and
 * getProgress turns them back into the play fraction.
 */
package ir.jallavan.rubinonew.ui;

import static org.melriria.messenger.AndroidUtilities.dp;
import static org.melriria.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import ir.velsavan.iptv.logger.MyLog;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLog;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.AnimatedFloat;
import org.melriria.ui.Components.CubicBezierInterpolator;

public class RubinoVideoTimelinePlayView extends View {
    /**
     * Type codes handed to didStartDragging and didStopDragging to tell which part is being
     * dragged.
     */
    public static int TYPE_LEFT = 0;
    public static int TYPE_RIGHT = 1;
    public static int TYPE_PROGRESS = 2;
    /**
     * Static lock shared across instances; it keeps frame extraction in background tasks and
     * retriever release in destroy apart.
     */
    private static final Object sync = new Object();
    /**
     * Animated value that eases toward zero over 200 ms; onDraw uses it to cross-fade two play
     * markers.
     */
    private final AnimatedFloat loopProgress = new AnimatedFloat(0, this, 0, 200, CubicBezierInterpolator.EASE_BOTH);
    private VideoTimelineViewDelegate delegate;
    private int videoWidth;
    private int videoHeight;
    /**
     * Duration in milliseconds from the metadata; zero when no video is loaded or reading failed.
     */
    private long videoLength;
    /**
     * Milliseconds of video between neighbouring thumbnails and ruler marks, chosen in
     * setVideoPath.
     */
    private long frameTimeOffset;
    /**
     * Pixel width of the whole timeline strip, not only the visible part; touch code takes dp(44)
     * of margins off it to get the usable track.
     */
    private int totalWidth;
    private int frameWidth;
    private int frameHeight;

    /**
     * Trim fractions of the video, in 0..1, for the left and right handles.
     */
    private float progressLeft;
    private float progressRight = 1.0f;
    private float playProgress = 0.5f;
    private boolean pressedLeft;
    private boolean pressedRight;
    private boolean pressedPlay;
    /**
     * Distance from the grabbed handle to the finger on ACTION_DOWN, so the handle keeps that
     * distance as it follows the finger.
     */
    private float pressDx;
    private MediaMetadataRetriever mediaMetadataRetriever;
    private VelocityTracker mVelocityTracker;
    private Scroller mFlingScroller;
    /**
     * Velocity a drag must exceed in absolute value on release to start a fling.
     */
    private int mMinimumFlingVelocity;
    /**
     * Scroller x seen on the previous computeScroll step; 0 marks the first step of a new fling.
     */
    private int mPreviousScrollerX;
    /**
     * Raw x of the last handled touch, used for the per-move scroll delta.
     */
    private int lastTouchX;
    private ArrayList<BitmapFrame> frames = new ArrayList<>();
    private AsyncTask<Integer, Integer, Bitmap> currentTask;
    /**
     * framesToLoad counts the thumbnails that fit in the visible width, allFramesToLoad those for
     * the whole video; onDraw keeps the placeholder under the frames until framesToLoad have
     * arrived.
     */
    private int framesToLoad;
    private boolean hasBlur;
    private int allFramesToLoad;
    /**
     * Limits on progressRight minus progressLeft enforced while dragging; a minimum of zero turns
     * the lower limit off.
     */
    private float maxProgressDiff = 1.0f;
    private float minProgressDiff = 0.0f;
    private android.graphics.Path clipPath = new Path();
    private RectF rect3 = new RectF();
    private int currentMode = 0;
    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean isAutoScrolling;
    private int scrollDirection;
    private Runnable scrollRunnable;
    private int lastWidth;
    /**
     * offsetX is the rightward shift of all drawn content, in 0..maxOffsetX; swipeX is the
     * leftward scroll of the strip, held at or below zero by the scroll code. While swipeX is zero
     * and offsetX is positive, drags move offsetX; otherwise they move swipeX.
     */
    private int offsetX, swipeX;

    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Erases pixels with CLEAR; onDraw uses it inside a separate layer to hollow out the frame
     * border.
     */
    private final Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One thumbnail slot; bitmap is null when extraction failed, and alpha is the fade-in state in
     * 0..1, advanced on each draw.
     */
    private static class BitmapFrame {
        public BitmapFrame(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Bitmap bitmap;
        float alpha;
    }

    /**
     * Applies a fling step by step: each call passes scrollBy only the difference between the
     * scroller's current x and the x of the previous call.
     */
    @Override
    public void computeScroll() {
        mFlingScroller.computeScrollOffset();
        int currentX = mFlingScroller.getCurrX();
        // A fling starts at x 0, so the first step takes the start x as its base.
        if (mPreviousScrollerX == 0) {
            mPreviousScrollerX = mFlingScroller.getStartX();
        }
        int scrollX = currentX - mPreviousScrollerX;
        scrollBy(scrollX, 0);
        mPreviousScrollerX = currentX;
        // While the fling runs, invalidate requests another draw and so another computeScroll
        // call; isFlinging makes the delegate hear the final play position exactly once when it
        // stops.
        if (!mFlingScroller.isFinished()) {
            isFlinging=true;
            invalidate();
        } else if (isFlinging) {
            isFlinging=false;
            if (delegate != null){
                delegate.onPlayProgressChanged(getProgress());
            }
        }
    }
    /**
     * Replaces View.scrollBy without calling it, so the view's own scroll position stays
     * unchanged; the delta goes into offsetX and swipeX, with re-centring only while a fling is
     * running.
     */
    @Override
    public void scrollBy(int x, int y) {
        if (x != 0) {
            boolean isFling = !mFlingScroller.isFinished();
            updateScrollOffsets(x, isFling);
        }
        MyLog.e("MYPROCESS", "swipeX: " + swipeX);
        MyLog.e("MYPROCESS", "offsetX: " + offsetX);

        // Past the start of the timeline the content is pinned back to its initial position,
        // offsetX at maxOffsetX and no swipe, and the fling is stopped.
        if (swipeX > 0 || offsetX> maxOffsetX) {
            swipeX = 0;
            offsetX = maxOffsetX;
            mFlingScroller.forceFinished(true);
        }

    }
    /**
     * Play fraction under the center marker. getMaxScroll is zero or one pixel at the start
     * position, so progress is about 0 there. Example with width 1000 px, dp(20)=40, maxOffsetX
     * 480, totalWidth 3000, dp(44)=88: offsetX 0 and swipeX -200 give (200 + 480) / 2912 ≈ 0.234.
     */
    public float getProgress()
    {
        return 1.0f*(-swipeX+getMaxScroll())/(totalWidth-dp(44));
    }

    public float getLeftProgress() {
        return progressLeft;
    }

    public float getRightProgress() {
        return progressRight;
    }

    public void setMinProgressDiff(float value) {
        minProgressDiff = value;
    }

    public void setMode(int value) {
        if (currentMode == value) {
            return;
        }
        currentMode = value;
        invalidate();
    }

    /**
     * Shrinks the range at once by pulling the right handle in when the current range is wider
     * than the new limit; the delegate is not told.
     */
    public void setMaxProgressDiff(float value) {
        maxProgressDiff = value;
        if (progressRight - progressLeft > maxProgressDiff) {
            progressRight = progressLeft + maxProgressDiff;
            invalidate();
        }
    }

    private ArrayList<Rect> exclusionRects = new ArrayList<>();
    private Rect exclustionRect = new Rect();

    /**
     * The third Scroller argument turns on flywheel behaviour, and DecelerateInterpolator(5) makes
     * flings slow down sharply.
     */
    public RubinoVideoTimelinePlayView(Context context) {
        super(context);
        whitePaint.setColor(0xffffffff);
        shadowPaint.setColor(0x26000000);
        dimPaint.setColor(0x4d000000);
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        handlePaint.setColor(0xff000000);

        // The list holds one rect that onLayout resizes in place, so the same list can be passed
        // to setSystemGestureExclusionRects each time.
        exclusionRects.add(exclustionRect);
        timePaint.setColor(Theme.getColor(Theme.key_dialogTextGray3));
        timePaint.setTextSize(AndroidUtilities.dp(10));
        timePaint.setTypeface(Theme.getRubinoTypeFaceRegular());
        mFlingScroller = new Scroller(getContext(), new DecelerateInterpolator(5), true);
    }

    private int maxOffsetX;
    private boolean smallVideo;
    /**
     * From Android 10 the whole view is excluded from system edge gestures, so drags that start
     * near the screen edge reach the handles instead of triggering back navigation.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exclustionRect.set(0,0,right - left,getMeasuredHeight());
            setSystemGestureExclusionRects(exclusionRects);
        }
    }

    /**
     * Every event first stops any running fling, so finger input and a fling never move the strip
     * at the same time.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }

        mFlingScroller.forceFinished(true);

        // x is in content coordinates, matching the canvas that onDraw translates by offsetX;
        // lastTouchX keeps raw coordinates.
        float x = ev.getX()-offsetX;
        float y = ev.getY();

        int lineWidth = getMeasuredWidth()-dp(44)-offsetX;
        // Usable width for turning handle pixels into fractions; a small video does not subtract
        // offsetX. xl and xr are the handle positions, dp(22) from the strip start and moved by
        // swipeX.
        int availableWidth = (int) (totalWidth - dp(44)- (smallVideo?0:offsetX));
        int xl = (int) (availableWidth * progressLeft) + dp(22) + swipeX;
        int xr = (int) (availableWidth * progressRight) + dp(22) + swipeX;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = (int) ev.getX();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            } else {
                mVelocityTracker.clear();
            }
            // Keeps scrolling parents from taking over a gesture that starts here.
            getParent().requestDisallowInterceptTouchEvent(true);

            // Without a loaded video the down event is refused, so the rest of that gesture is not
            // delivered here.
            if (mediaMetadataRetriever == null) {
                return false;
            }

            int additionWidth = AndroidUtilities.dp(16);
            // Hit test uses a dp(16) band around each handle over the full height. The left band
            // is capped at xr and tested first, so where the bands overlap the left handle wins;
            // any other touch starts a play drag.
            if (xl - additionWidth <= x && x <= Math.min(xl + additionWidth, xr) && y >= 0 && y <= getMeasuredHeight()) {
                if (delegate != null) {
                    delegate.didStartDragging(TYPE_LEFT);
                    changeBordersColor(true, false);
                }
                pressedLeft = true;
                pressDx = (int) (x - xl);
                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
                invalidate();
                return true;
            } else if (xr - additionWidth <= x && x <= xr + additionWidth && y >= 0 && y <= getMeasuredHeight()) {
                if (delegate != null) {
                    delegate.didStartDragging(TYPE_RIGHT);
                    changeBordersColor(true, false);
                }
                pressedRight = true;
                pressDx = (int) (x - xr);
                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
                invalidate();
                return true;
            } else {
                if (delegate != null) {
                    delegate.didStartDragging(TYPE_PROGRESS);
                }
                pressedPlay = true;
                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
                // The down event seeds the velocity tracker used for the fling on release.
                mVelocityTracker.addMovement(ev);
                pressDx = 0;
                invalidate();
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // On release edge auto-scroll stops, and a released handle is scrolled to the center
            // marker through checkScrollPosition before the final play position is reported.
            stopAutoScroll();

            checkScrollPosition(pressedRight, pressedLeft);

            if (delegate != null) {
                delegate.onPlayProgressChanged(getProgress());
            }

            if (pressedLeft) {
                if (delegate != null) {
                    delegate.didStopDragging(TYPE_LEFT);
                    changeBordersColor(false, true);
                }
                pressedLeft = false;
                return true;
            }
            if (pressedRight) {
                if (delegate != null) {
                    delegate.didStopDragging(TYPE_RIGHT);
                    changeBordersColor(false, true);
                }
                pressedRight = false;
                return true;
            }
            if (pressedPlay) {
                if (delegate != null) {
                    delegate.didStopDragging(TYPE_PROGRESS);
                }
                pressedPlay = false;
                // Velocity is measured in pixels per 400 ms and capped at availableWidth; above
                // the minimum it starts an unbounded fling from x 0, with the limits applied later
                // in scrollBy.
                mVelocityTracker.computeCurrentVelocity(400, availableWidth);
                int initialVelocityX = (int) mVelocityTracker.getXVelocity();
                if (Math.abs(initialVelocityX) > mMinimumFlingVelocity) {
                    mPreviousScrollerX = 0;
                    mFlingScroller.fling(0, 0, (int) (initialVelocityX), 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
                    invalidate();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
            } else {
                // Same fling start as for a play drag, with a different cap on the measured
                // velocity.
                mVelocityTracker.computeCurrentVelocity(400, availableWidth-lineWidth/2.0f);
                int initialVelocityX = (int) mVelocityTracker.getXVelocity();
                if (Math.abs(initialVelocityX) > mMinimumFlingVelocity) {
                    mPreviousScrollerX = 0;
                    mFlingScroller.fling(0, 0, (int) (initialVelocityX), 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
                    invalidate();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

            // lastTouchX moves only when a step is taken, so a blocked step is counted again in
            // the next delta.
            if (pressedPlay) {
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(400, availableWidth - lineWidth / 2f);
                }
                int dx = (int) (ev.getX() - lastTouchX);
                // Stops moving right at the timeline start, and stops moving left once the right
                // handle is left of the center marker, so a drag cannot carry the marker past the
                // right handle.
                if (swipeX >= 0 && dx >= 0 && offsetX >= maxOffsetX)
                    return true;
                if (calculateEndX() < calculateCenterX() && dx <= 0)
                    return true;

                lastTouchX = (int) ev.getX();
                // Passing true re-centres through checkScrollPosition when the marker falls
                // outside the trimmed range.
                updateScrollOffsets(dx, true);

                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
                invalidate();
            } else if (pressedLeft) {
                // The new left handle x is clamped between the strip start at dp(22) and the right
                // handle.
                int newX = (int) (x-pressDx);
                if (newX < dp(22)) {
                    xl = dp(22);
                } else if (newX > xr) {
                    xl = xr;
                } else {
                    xl = newX;
                }
                // Near a screen edge handleEdgeScroll starts auto-scrolling and returns false; the
                // runnable then moves the handle, so the finger position is not turned into
                // progress here.
                if (handleEdgeScroll(xl - dp(6))) {
                    // Example for the limits: progressRight 0.8 and maxProgressDiff 0.5 with
                    // tempProgress 0.2 give a range of 0.6, so left becomes 0.2 and right is
                    // pulled to 0.7; with minProgressDiff 0.1 and tempProgress 0.75 the left
                    // handle stops at 0.7.
                    float tempProgress = (xl - dp(22) - swipeX) / (float) availableWidth;

                    if (progressRight - tempProgress > maxProgressDiff) {
                        progressLeft = tempProgress;
                        progressRight = progressLeft + maxProgressDiff;
                    } else if (minProgressDiff != 0 && progressRight - tempProgress < minProgressDiff) {
                        progressLeft = progressRight - minProgressDiff;
                        if (progressLeft < 0) {
                            progressLeft = 0;
                        }
                    } else {
                        progressLeft = tempProgress;
                    }

                    if (delegate != null) {
                        delegate.onLeftProgressChanged(progressLeft);
                    }
                }
                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
                invalidate();
            } else if (pressedRight) {
                // The right handle is clamped between the left handle and the end of the usable
                // width.
                int newX = (int) (x-pressDx);
                if (newX < xl) {
                    xr = xl;
                } else if (newX > availableWidth + swipeX+dp(22)) {
                    xr = availableWidth + swipeX+dp(22);
                } else {
                    xr = newX;
                }
                // The edge check uses a point dp(10) right of the handle, matching the tab drawn
                // outside endX2.
                if (handleEdgeScroll(xr + dp(10))) {
                    // Mirrors the left-handle limits: too wide a range pushes the left handle
                    // along, too narrow a range holds the right handle at left plus the minimum,
                    // capped at 1.
                    float tempProgress = (xr - dp(22) - swipeX) / (float) availableWidth;

                    if (tempProgress - progressLeft > maxProgressDiff) {
                        progressRight = tempProgress;
                        progressLeft = progressRight - maxProgressDiff;
                    } else if (minProgressDiff != 0 && tempProgress - progressLeft < minProgressDiff) {
                        progressRight = progressLeft + minProgressDiff;
                        if (progressRight > 1.0f) {
                            progressRight = 1.0f;
                        }
                    } else {
                        progressRight = tempProgress;
                    }

                    if (delegate != null) {
                        delegate.onRightProgressChanged(progressRight);
                    }
                }
                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
                invalidate();
            } else {
                // Scroll with no handle or play drag active: same guards as the play drag, but no
                // re-centring, and a positive swipeX is reset to zero.
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(400, availableWidth - lineWidth / 2f);
                }
                int dx = (int) (ev.getX() - lastTouchX);
                if (swipeX >= 0 && dx >= 0 && offsetX >= maxOffsetX)
                    return true;
                if (calculateEndX() < calculateCenterX() && dx <= 0)
                    return true;

                updateScrollOffsets(dx, false);
                lastTouchX = (int) ev.getX();

                if (swipeX > 0) {
                    swipeX = 0;
                }

                if (delegate != null) {
                    delegate.onPlayProgressChanged(getProgress());
                }
            }
        }
        return true;
    }

    /**
     * Remaining scroll room used by getProgress; with offsetX at maxOffsetX it equals width minus
     * dp(20) minus twice maxOffsetX, which is 0 or 1 after the integer halving in onMeasure.
     */
    public int getMaxScroll() {
        return getMeasuredWidth() - AndroidUtilities.dp(2 * 10) - offsetX-maxOffsetX;
    }
    /**
     * Returns true when the handle is clear of both edges and may follow the finger. The left
     * zone, up to dp(16), scrolls only once the strip is at least dp(16) from its start; the right
     * zone lies dp(16) inside the visible right end, dp(10) further in while swipeX is zero.
     */
    private boolean handleEdgeScroll(int handleX) {
        int edgeThreshold = AndroidUtilities.dp(16);
        if (handleX <= edgeThreshold && Math.abs(swipeX) >= AndroidUtilities.dp(16)) { // Check left edge
            startAutoScroll(1);
        } else if(handleX>= getMeasuredWidth()-offsetX-(swipeX==0?dpf2(10):0)- AndroidUtilities.dp(2 * 8)){ // Check right edge
            startAutoScroll(-1);
        } else {
            stopAutoScroll();
            return true;
        }
        return false;
    }
    /**
     * Starts a repeating UI-thread task; a call while one is marked running does nothing.
     * Direction 1 moves the strip right to uncover earlier video, -1 moves it left.
     */
    private void startAutoScroll(int direction) {
        if (isAutoScrolling) return;

        scrollDirection = direction;
        isAutoScrolling = true;
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAutoScrolling) {
                    int scrollAmount = AndroidUtilities.dp(16);
                    // xx is the fixed screen x the dragged handle is held at: dp(16) at the left
                    // edge, or dp(16) plus dp(2) inside the right end of the visible area.
                    float xx=scrollDirection==1?scrollAmount:getMeasuredWidth() - scrollAmount-offsetX-AndroidUtilities.dpf2(2);


                    // Beyond the end of the strip the task returns without rescheduling itself;
                    // isAutoScrolling stays set until stopAutoScroll clears it.
                    if(xx> totalWidth - dpf2(12)*2 - AndroidUtilities.dp(2 * 10)+AndroidUtilities.dp(16)+swipeX+AndroidUtilities.dp(10))return;
                    // Each tick scrolls by dp(16); the handle keeps its screen position, so its
                    // progress is worked out again from xx and the new swipeX.
                    scrollBy(scrollDirection * scrollAmount, 0);

                    // Recalculate progress of the dragged handle during auto scroll
                    if (pressedLeft) {
                        progressLeft = (xx-(offsetX==0?dp(16):0) - swipeX) / (float)(totalWidth - dpf2(12) * 2 - AndroidUtilities.dp(2 * 10));
                        // Adjust right if needed
                        if (progressRight - progressLeft > maxProgressDiff) {
                            progressRight = progressLeft + maxProgressDiff;
                        } else if (minProgressDiff != 0 && progressRight - progressLeft < minProgressDiff) {
                            progressLeft = progressRight - minProgressDiff;
                            if (progressLeft < 0) progressLeft = 0;
                            // When the minimum range applies, the task returns without
                            // invalidating or rescheduling.
                            return;
                        }


                    } else if (pressedRight) {
                        progressRight = (xx-dp(16) - swipeX-AndroidUtilities.dp(10)) / (float)(totalWidth - dpf2(12) * 2 - AndroidUtilities.dp(2 * 10));
                        // Adjust left if needed
                        if (progressRight - progressLeft > maxProgressDiff) {
                            progressLeft = progressRight - maxProgressDiff;
                        } else if (minProgressDiff != 0 && progressRight - progressLeft < minProgressDiff) {
                            progressRight = progressLeft + minProgressDiff;
                            if (progressRight > 1.0f) {
                                progressRight = 1.0f;
                            }
                            return;
                        }


                    }

                    invalidate();
                    // Runs again after 16 ms, about one frame at 60 Hz.
                    AndroidUtilities.runOnUIThread(this, 16);
                }
            }
        };
        AndroidUtilities.runOnUIThread(scrollRunnable);
    }

    /**
     * Cancels the pending tick; clearing the flag lets a later startAutoScroll begin a new loop.
     */
    private void stopAutoScroll() {
        if (!isAutoScrolling) return;
        isAutoScrolling = false;
        scrollDirection = 0;
        if (scrollRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(scrollRunnable);
        }
    }

    /**
     * The border and handle tabs are drawn with whitePaint, so this switches them to the theme
     * yellow while a handle is held and back to white.
     */
    private void changeBordersColor(boolean isPressed, boolean shouldInvalidate) {
        if (isPressed) {
            whitePaint.setColor(Theme.getColor(Theme.key_color_yellow));
        } else {
            whitePaint.setColor(0xffffffff);
        }
        if(shouldInvalidate)invalidate();
    }

    /**
     * Earlier frames, tasks and retriever are released first, then the trim range comes from the
     * arguments. No frames are fetched here; onDraw starts that when it finds none.
     */
    public void setVideoPath(String path, float startProgress, float endProgress) {
        destroy();

        mediaMetadataRetriever = new MediaMetadataRetriever();
        progressLeft = startProgress;
        progressRight = endProgress;
        try {
            mediaMetadataRetriever.setDataSource(path);
            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                videoLength = Long.parseLong(duration);

                // Longer videos get sparser thumbnails: 10 s apart from 60 s up, 2 s from 30 s,
                // otherwise 1 s.
                if (videoLength >= 60000)
                {
                    frameTimeOffset = 10000;
                }
                else if (videoLength >= 30000)
                {
                    frameTimeOffset = 2000;
                }
                else
                {
                    frameTimeOffset = 1000;
                }

                allFramesToLoad = Math.max(1, (int) (videoLength / frameTimeOffset));
                frameWidth = dp(40);
                // Thumbnails are dp(40) wide with height = width / 0.5625, a 9:16 portrait cell.
                frameHeight = (int) (frameWidth / 0.5625f);
                long tWidth = (frameWidth * allFramesToLoad);
                float visibleWidth = AndroidUtilities.displayMetrics.widthPixels - AndroidUtilities.dp(32);

                // totalWidth is videoLength times visibleWidth divided by w rounded down to whole
                // thousands. Example at density 2 on a 1080 px screen with a 45 s video: offset
                // 2000 gives 22 frames, frameWidth 80, tWidth 1760, visibleWidth 1016, w 25977,
                // rounded 25000, totalWidth 45000 × 1016 / 25000 ≈ 1828 px.
                int w = (int) (videoLength * visibleWidth / tWidth);

                totalWidth = (int) (videoLength * visibleWidth / (w / 1000 * 1000));

                // Thumbnails that fit in the visible width, at least one and at most the total:
                // 1016 / 80 rounds up to 13 in the example above.
                framesToLoad = Math.max(1, (int) Math.ceil(visibleWidth / frameWidth));
                if(framesToLoad > allFramesToLoad){
                    framesToLoad = allFramesToLoad;
                }
            }

            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (width != null) {
                videoWidth = Integer.parseInt(width);
            }

            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (height != null) {
                videoHeight = Integer.parseInt(height);
            }

            String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null) {
                int r = Integer.parseInt(rotation);
                // A 90 or 270 degree rotation tag swaps width and height to the displayed
                // orientation.
                if (r == 90 || r == 270) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
            }
        } catch (Exception e) {
            // A parse or retriever failure is logged, the retriever is released and the length
            // and sizes are reset.
            FileLog.e(e);
            destroy();
            videoLength = 0;
            videoWidth = 0;
            videoHeight = 0;
        }
        invalidate();
    }

    /**
     * At least 1, so callers can divide by it even with no video.
     */
    public long getLength() {
        return Math.max(1, videoLength);
    }

    /**
     * Sets the right trim from code: the delegate gets a start, change and stop sequence as if the
     * handle had been dragged, and the border color calls run only when a delegate is set.
     */
    public void setRightProgress(float value) {
        progressRight = value;
        if (delegate != null) {
            delegate.didStartDragging(TYPE_RIGHT);
            changeBordersColor(true,true);
        }
        if (delegate != null) {
            delegate.onRightProgressChanged(progressRight);
        }
        if (delegate != null) {
            delegate.didStopDragging(TYPE_RIGHT);
            changeBordersColor(false,true);
        }
        invalidate();
    }

    public void setDelegate(VideoTimelineViewDelegate videoTimelineViewDelegate) {
        delegate = videoTimelineViewDelegate;
    }

    /**
     * Fetches thumbnail frameNum on the thread pool and, once it is added, starts the next one, so
     * frames arrive in order one at a time. The chain runs through index allFramesToLoad and ends
     * early when a task is cancelled.
     */
    private void reloadFrames(int frameNum) {
        if (mediaMetadataRetriever == null) {
            return;
        }

        currentTask = new AsyncTask<Integer, Integer, Bitmap>() {

            // Index of this task's frame, read from the first execute argument on the background
            // thread and used in onPostExecute to choose the next one.
            private int frameNum = 0;
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected Bitmap doInBackground(Integer... objects) {
                frameNum = objects[0];
                if (isCancelled()) {
                    return null;
                }
                Bitmap originalBitmap = null;
                try {
                    synchronized (sync) {
                        if (isCancelled() || mediaMetadataRetriever == null) {
                            return null;
                        }
                        // The time is in microseconds, frameTimeOffset ms × index × 1000, and
                        // OPTION_CLOSEST_SYNC takes the sync frame nearest to it. The lock keeps
                        // destroy from releasing the retriever during this call.
                        originalBitmap = mediaMetadataRetriever.getFrameAtTime(frameTimeOffset * frameNum * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                    if (isCancelled()) {
                        return null;
                    }

                    if (originalBitmap != null) {
                        Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, originalBitmap.getConfig());
                        Canvas canvas = new Canvas(bitmap);

                        float scaleX = frameWidth / (float) originalBitmap.getWidth();
                        float scaleY = frameHeight / (float) originalBitmap.getHeight();
                        // Center-crop: the larger scale makes the frame cover the whole cell, and
                        // the overflow is cut equally on both sides. Example: 1920×1080 into
                        // 80×142 gives scales 0.042 and 0.131, so the image becomes 252×142 drawn
                        // from x = -86.
                        float scale = scaleX > scaleY ? scaleX : scaleY;
                        int w = (int) (originalBitmap.getWidth() * scale);
                        int h = (int) (originalBitmap.getHeight() * scale);
                        Rect srcRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
                        Rect destRect = new Rect((frameWidth - w) / 2, (frameHeight - h) / 2, (frameWidth + w) / 2, (frameHeight + h) / 2);

                        canvas.drawBitmap(originalBitmap, srcRect, destRect, paint);
                        // The full-size frame is recycled as soon as the scaled copy exists.
                        originalBitmap.recycle();
                        originalBitmap = bitmap;
                    }
                } catch (Exception ignore) {
                    FileLog.e(ignore);
                }

                return originalBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null result is still added, so slot positions stay aligned with times; onDraw
                // skips null bitmaps and keeps the placeholder under them.
                if (!isCancelled()) {
                    frames.add(new BitmapFrame(bitmap));
                    invalidate();
                    if (frameNum < allFramesToLoad) {
                        reloadFrames(frameNum + 1);
                    }
                }
            }
        };
        // Only the first argument is read.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frameNum, null, null);
    }

    public void destroy() {
        // The static lock is shared by all instances and guards this release and frame extraction.
        synchronized (sync) {
            try {
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                    mediaMetadataRetriever = null;
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        // Recycles all thumbnails and cancels the running task; a cancelled task does not start
        // the next one, so the chain ends too.
        for (int a = 0; a < frames.size(); a++) {
            BitmapFrame bitmapFrame = frames.get(a);
            if (bitmapFrame != null && bitmapFrame.bitmap != null) {
                bitmapFrame.bitmap.recycle();
            }
        }
        frames.clear();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * True during a touch on a handle or the strip and while a fling runs.
     */
    public boolean isDragging(){
        return pressedPlay || !mFlingScroller.isFinished() || pressedRight || pressedLeft;
    }
    /**
     * Places the strip so the given play fraction sits under the center marker, the reverse of
     * getProgress. If content is shifted and the needed shift is still non-negative, only offsetX
     * changes; otherwise offsetX drops to zero and swipeX takes the rest.
     */
    public void setProgress(float progress) {
        int offsetX = (int) (getMeasuredWidth() - AndroidUtilities.dp(2 * 10)-maxOffsetX+  swipeX - (totalWidth - dp(44)) * progress);
        if(this.offsetX>0&&offsetX>=0)
            this.offsetX=offsetX;
        else {
            this.offsetX=0;
            swipeX= (int) -(progress*(totalWidth - dp(44))-getMaxScroll());
        }
        // A positive swipeX means the position lies in the shifted range, so it is turned into
        // offsetX, capped at maxOffsetX.
        if(swipeX>0) {
            this.offsetX=swipeX;
            swipeX=0;
        }
        this.offsetX = Math.min(this.offsetX,maxOffsetX);

        // When the fraction lies outside the trim range, checkScrollPosition moves the content so
        // the handle it passed sits under the marker.
        checkScrollPosition(false, false);
        invalidate();
    }

    /**
     * Like destroy but keeps the retriever; with frames empty and no task, the next onDraw starts
     * loading again from frame 0.
     */
    public void clearFrames() {
        for (int a = 0; a < frames.size(); a++) {
            BitmapFrame bitmapFrame = frames.get(a);
            if (bitmapFrame != null && bitmapFrame.bitmap != null) {
                bitmapFrame.bitmap.recycle();
            }
        }
        frames.clear();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        invalidate();
    }
    private TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean isFlinging=false;
    /**
     * On a width change the layout is reset: maxOffsetX is half of the width minus dp(20), so the
     * timeline start begins under the center, and thumbnails are reloaded for the new size.
     * smallVideo marks a strip narrower than twice that shift.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        if(lastWidth!= newWidth) {
            offsetX=(getMeasuredWidth() - AndroidUtilities.dp(2 * 10))/2;
            maxOffsetX=offsetX;
            smallVideo = totalWidth < offsetX*2;
            lastWidth = newWidth;
            swipeX=0;
            clearFrames();
        }
    }

    private int currentAlpha = 0;

    @Override
    protected void onDraw(Canvas canvas) {

        // startX is the dp(12) margin and endX the visible width in translated coordinates;
        // startX2 and endX2 are the handle x positions, dp(10) into the track plus the trim
        // fraction of the usable width and swipeX.
        float startX = dpf2(10 + 2);
        float endX = getMeasuredWidth() - startX*2-offsetX;
        float offset = startX;
        float startX2 = offset + (int) ((totalWidth - startX*2 - AndroidUtilities.dp(2 * 10)) * progressLeft) + swipeX+AndroidUtilities.dp(10);
        float endX2 = offset + (int) ((totalWidth - startX*2 - AndroidUtilities.dp(2 * 10)) * progressRight)+swipeX+AndroidUtilities.dp(10);
        // Top of the thumbnails, centering the frameHeight strip vertically with dp(6) left out.
        float progressY = ((getMeasuredHeight() - frameHeight - AndroidUtilities.dp(6) ) / 2f);
        float bottomY=progressY+frameHeight;


        canvas.save();
        // Everything up to the restore after the grip lines is shifted right by offsetX.
        canvas.translate(offsetX,0);
        // With nothing loaded and no task, a placeholder bar is drawn through the blur hook or
        // dimPaint and loading starts from frame 0; setVideoPath relies on this to begin fetching.
        if (frames.isEmpty() && currentTask == null) {
            RectF r = AndroidUtilities.rectTmp;
            r.set(startX, progressY, startX + endX, bottomY);
            if(customBlur()) {
                canvas.save();
                clipPath.rewind();
                clipPath.addRoundRect(r, dp(6), dp(6), android.graphics.Path.Direction.CW);
                canvas.clipPath(clipPath);
                drawBlur(canvas, r);
                canvas.restore();
            }
            else
                canvas.drawRoundRect(r, dp(6), dp(6), dimPaint);
            reloadFrames(0);
        } else {
            canvas.save();
            clipPath.rewind();

            RectF r = AndroidUtilities.rectTmp;
            // Thumbnails are clipped to a rounded rect over the trimmed range, widened dp(10) to
            // the right and bounded by the visible area.
            r.set(Math.max(offset,startX2), progressY, Math.min(endX2+dpf2(10),endX+offset), bottomY);
            clipPath.addRoundRect(r, dp(6), dp(6), android.graphics.Path.Direction.CW);
            canvas.clipPath(clipPath);


            // The placeholder stays underneath while fewer than framesToLoad thumbnails exist or
            // any slot is null.
            hasBlur = frames.size() < framesToLoad;
            if (!hasBlur) {
                for (int i = 0; i < frames.size(); i++) {
                    if (frames.get(i).bitmap == null) {
                        hasBlur = true;
                        break;
                    }
                }
            }
            // Thumbnails are laid left to right from the strip start moved by swipeX, one
            // frameWidth each; only slots overlapping the handle range are drawn, and the loop
            // stops before the last entry.
            float x = offset + swipeX;
            if (hasBlur) {
                if(!customBlur())canvas.drawRect(startX2, progressY, endX2, bottomY, dimPaint);
                else {
                    RectF r2 = AndroidUtilities.rectTmp;
                    r2.set(offset, progressY, endX+offset + dp(4), bottomY);
                    drawBlur(canvas, r2);
                }
            }

            for (int i = 0; i < frames.size()-1; i++) {
                BitmapFrame bitmapFrame = frames.get(i);
                if (bitmapFrame.bitmap != null) {
                    if (x + frameWidth >= startX2 && x <= endX2) {
                        if(bitmapFrame.alpha!=1)
                        {
                            // Fade-in: alpha grows by about 0.0457 per draw, reaching 1 after 22
                            // draws, and is eased with EASE_OUT_QUINT; invalidate keeps draws
                            // coming until it is capped, after which the bitmap is drawn with no
                            // paint.
                            bitmapFrame.alpha+=0.045714285f;
                            if(bitmapFrame.alpha > 1) bitmapFrame.alpha=1;
                            else invalidate();
                            bitmapPaint.setAlpha((int) (255*CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(bitmapFrame.alpha)));
                            canvas.drawBitmap(bitmapFrame.bitmap, x, progressY, bitmapPaint);

                        }
                        else {
                           canvas.drawBitmap(bitmapFrame.bitmap, x, progressY, null);
                        }

                    }
                }
                x += frameWidth;
            }
            canvas.drawRect(offset, progressY, startX2, progressY+AndroidUtilities.dp(46), dimPaint);
            canvas.drawRect(endX2, progressY,  endX + offset, bottomY, dimPaint);
            canvas.restore();

        }

        {
            // The border is built in its own layer so the CLEAR rect erases only the white rounded
            // rect, not the thumbnails under it. The result is a dp(2) top and bottom edge and a
            // dp(10) tab outside each handle.
            canvas.saveLayerAlpha(offset, 0, offset + endX, getHeight(), 255, Canvas.ALL_SAVE_FLAG);

            rect3.set(startX2 - dpf2(10), progressY - 0, endX2+dpf2(10), bottomY );
            whitePaint.setAlpha(255);
            canvas.drawRoundRect(rect3, dpf2(2 + 4), dpf2(2 + 4), whitePaint);
            rect3.set(startX2, progressY + dpf2(2), endX2, bottomY - dpf2(2));
            canvas.drawRect(rect3, cutPaint);

            // This restore pops the layer; the one after the grip lines pops the offsetX
            // translation.
            canvas.restore();
            float lineWidth=AndroidUtilities.dp(2);
            float lineHeight=AndroidUtilities.dp(10);

            // Grip lines dp(2) wide and dp(10) tall are centered inside each tab and vertically on
            // the strip.
            float paddedStartX2=startX2-(dpf2(10)-lineWidth)/2f;
            float paddedEndX2=endX2+(dpf2(10)-lineWidth)/2f;

            float paddedTopY=progressY+(bottomY-progressY-lineHeight)/2f;
            float paddedBottomY=paddedTopY+lineHeight;

            // Left handle line with rounded corners
            rect3.set(paddedStartX2, paddedTopY, paddedStartX2-lineWidth, paddedBottomY);
            canvas.drawRoundRect(rect3, dpf2(6), dpf2(6), handlePaint);

            // Right handle line with rounded corners
            rect3.set(paddedEndX2, paddedTopY, paddedEndX2+lineWidth, paddedBottomY);
            canvas.drawRoundRect(rect3, dpf2(6), dpf2(6), handlePaint);
            canvas.restore();

        }



        // set(0) moves the animated value toward zero; while it is above zero a second marker at
        // strength a is drawn with the main one at 1 - a, so the two cross-fade.
        float a = loopProgress.set(0);
        if (a > 0) {
            drawProgress(canvas, a);
        }
        drawProgress(canvas, 1 - a);

        // The ruler is drawn outside the translation, so it adds offsetX itself.
        drawTimerView(canvas);
    }
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws a 40% alpha hairline at the top and one mark per frameTimeOffset: dots at even indices
     * and second labels at odd ones. With frameTimeOffset 2000, dots fall at 0 s, 4 s, 8 s and
     * labels read "2s", "6s".
     */
    private void drawTimerView(Canvas canvas) {
        int timeX=dp(2);
        timePaint.setAlpha(102);
        canvas.drawLine(0,dp(1), getMeasuredWidth(), dp(1),timePaint);
        timePaint.setAlpha(255);
        float offset = dpf2(10 + 2);
        float timelineWidth = totalWidth - offset * 2 - AndroidUtilities.dp(2 * 10);
        // space is pixels per mark, frameTimeOffset as a share of videoLength times the track
        // width; count rounds up so a final partial step still gets a mark, and the loop adds one
        // for time zero.
        int space = (int) (frameTimeOffset * timelineWidth / videoLength);
        int count = (int) Math.ceil(videoLength * 1.0f/ frameTimeOffset);
        for (int i = 0; i < count + 1; i++) {
            float x = dp(22) + i * space + swipeX + offsetX;
            float y=dp(10);
            String text = i * frameTimeOffset / 1000+"s";
            if(i%2==1){
                // The label is centered on x, and vertically on y by shifting the baseline by half
                // of ascent plus descent.
                canvas.drawText(text,x-timePaint.measureText(text)/2,y-(timePaint.getFontMetrics().ascent+timePaint.getFontMetrics().descent)/2,timePaint);
            }else {
                canvas.drawCircle(x, y, timeX, timePaint);
            }
        }
    }

    /**
     * Draws the play marker: a dp(3) wide white bar with a faint shadow at the x given by
     * calculateCenterX, independent of scrolling. Strength a scales opacity and height; at a = 0.5
     * the bar covers the middle half, shrinking from both ends.
     */
    private void drawProgress(Canvas canvas, float a) {
        float offset = dpf2(10 + 2);
        float availableWidth = getMeasuredWidth() - offset * 2;

        float progressY = dp(2);
        float bottomY = getMeasuredHeight() - dp(2);
        canvas.save();
        clipPath.rewind();
        RectF r = AndroidUtilities.rectTmp;
        r.set(offset, progressY, getMeasuredWidth()  - offset, bottomY);
        clipPath.addRoundRect(r, dp(6), dp(6), android.graphics.Path.Direction.CW);
        canvas.clipPath(clipPath);

        float wd = dpf2(1.5f);
        float hg = (bottomY - progressY) / 2;

        float pr = hg * (1 - a);

        float pLeft = offset + dp(10) + availableWidth * 0.5f;
        float pTop = progressY + pr + 0;
        float pRight = offset + dp(10) + availableWidth * 0.5f;
        float pBottom = bottomY - pr - 0;

        shadowPaint.setAlpha((int) (38 * a));
        whitePaint.setAlpha((int) (255 * a));

        rect3.set(pLeft - wd, pTop, pRight + wd, pBottom);
        // The shadow rect is inflated by dp(0.66) on each side.
        rect3.inset(-dpf2(0.66f), -dpf2(0.66f));
        canvas.drawRoundRect(rect3, dp(6), dp(6), shadowPaint);
        rect3.set(pLeft - wd, pTop, pRight + wd, pBottom);
        canvas.drawRoundRect(rect3, dp(6), dp(6), whitePaint);

        canvas.restore();
    }
    /**
     * Applies a horizontal delta in two phases: at the start, with swipeX at zero and offsetX
     * positive, it changes offsetX within 0..maxOffsetX and drops any excess; otherwise it changes
     * swipeX, and a swipe past zero turns into offsetX. Example: swipeX -10 and dx +30 give
     * offsetX 20, swipeX 0.
     */
    private void updateScrollOffsets(int dx, boolean updatePosition) {
        if(swipeX >= 0 && offsetX > 0) {
            offsetX += dx;
            if(offsetX <0){
                offsetX=0;
            }
            if(offsetX>maxOffsetX){
                offsetX=maxOffsetX;
            }
        }
        else {
            swipeX += dx;
            if (swipeX > 0) {
                offsetX = Math.min(swipeX, maxOffsetX);
                swipeX = 0;
            }
        }
        // With updatePosition true the trim range is kept around the center marker.
        if (updatePosition) {
            checkScrollPosition(false, false);
        }
    }
    /**
     * Keeps the center marker inside the trim range. If the right handle is left of the center, or
     * isRightHandle is set, the content moves so that handle sits at the center: a non-negative
     * gap goes into offsetX, a negative one into swipeX. The left handle is checked afterwards, so
     * when both apply the left handle decides.
     */
    private void checkScrollPosition(boolean isRightHandle, boolean isLeftHandle) {
        float startX = AndroidUtilities.dpf2(12);
        float endX = calculateEndX();
        float startX2 = calculateStartX();
        float centerX = calculateCenterX();

        if (endX < centerX || isRightHandle) {
            float newEndX = startX + (int)((totalWidth - startX * 2 - AndroidUtilities.dp(2 * 10)) * progressRight);
            int minOffset = (int) (centerX - (newEndX + AndroidUtilities.dp(10)));
            if (minOffset < 0) {
                offsetX = 0;
                swipeX = (int) (centerX - (startX + AndroidUtilities.dp(10) + (int)((totalWidth - startX * 2 - AndroidUtilities.dp(2 * 10)) * progressRight)));
            } else {
                offsetX = minOffset;
                swipeX = 0;
            }
        }

        if (startX2 > centerX || isLeftHandle) {
            float newStartX2 = startX + (int)((totalWidth - startX * 2 - AndroidUtilities.dp(2 * 10)) * progressLeft);
            int minOffset = (int) (centerX - (newStartX2 + AndroidUtilities.dp(10)));
            if (minOffset < 0) {
                offsetX = 0;
                swipeX = (int) (centerX - (startX + AndroidUtilities.dp(10) + (int)((totalWidth - startX * 2 - AndroidUtilities.dp(2 * 10)) * progressLeft)));
            } else {
                offsetX = minOffset;
                swipeX = 0;
            }
        }
    }

    /**
     * Screen x positions of the handles, including both scroll values, and of the center marker,
     * which sits dp(10) right of the view's middle.
     */
    private float calculateStartX() {
        return AndroidUtilities.dpf2(12) + AndroidUtilities.dp(10) +
                (int)((totalWidth - dpf2(12) * 2 - AndroidUtilities.dp(2 * 10)) * progressLeft) +
                swipeX + offsetX;
    }

    private float calculateEndX() {
        return AndroidUtilities.dpf2(12) + AndroidUtilities.dp(10) +
                (int)((totalWidth - dpf2(12) * 2 - AndroidUtilities.dp(2 * 10)) * progressRight) +
                swipeX + offsetX;
    }

    private float calculateCenterX() {
        return AndroidUtilities.dpf2(12) + AndroidUtilities.dp(10) +
                (getMeasuredWidth() - AndroidUtilities.dpf2(12) * 2) * 0.5f;
    }

    /**
     * Hooks for subclasses: returning true from customBlur and drawing in drawBlur replaces the
     * dim placeholder under unloaded thumbnails.
     */
    protected boolean customBlur(){
        return false;
    }
    protected void drawBlur(Canvas canvas, RectF bitmapRect){}
    /**
     * Handle callbacks report fractions in 0..1, play callbacks report getProgress, and the start
     * and stop calls take a TYPE_ constant.
     */
    public interface VideoTimelineViewDelegate {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);

        void onPlayProgressChanged(float progress);

        void didStartDragging(int type);

        void didStopDragging(int type);
    }
}
