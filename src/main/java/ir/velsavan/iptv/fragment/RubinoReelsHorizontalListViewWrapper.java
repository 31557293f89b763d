/*
 * Shows a titled, horizontally scrolling row of reel cells and auto-plays a muted preview in one
 * cell at a time. The wrapper picks the cell: any horizontal scroll resets its search, and an idle
 * scroll or a self-renewing 5-second timer walks the attached children to find the first one fully
 * inside the visible bounds. The inner list owns one ExploreVideoPlayer shared by every cell, plus
 * a 500 ms handler loop that ends a preview once its position reaches 3000 ms. Ending, or a loop
 * repeat, calls back through the cell delegate into playNext, which moves the search one child to
 * the right. Detaching pauses and releases the player, and the inner list sends the impression ids
 * it collected to the account's Rubino core on its own detach.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import app.rbmain.a.R;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.common.utils.AndroidUtilities;
import ir.jallavan.rghapp.rubinoPostSlider.ExploreVideoPlayer;
import ir.jallavan.rghapp.rubinoPostSlider.FileLoaderRubinoPost;
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.velsavan.iptv.fragment.rubino.RecyclerListView;
import ir.velsavan.iptv.fragment.rubino.ReelItemCell;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelsFragment;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.NewFlickerLoadingView;

/**
 * Vertical layout holding a bold header text above the reel list, and driving which of the list's
 * visible cells plays.
 */
public class RubinoReelsHorizontalListViewWrapper extends LinearLayout {

    /**
     * Created once in the constructor and never replaced, so the null checks below only matter
     * before construction finishes.
     */
    public RubinoReelsHorizontalListViewWrapper.RubinoReelsHorizontalListView reelsHorizontalListView;

    public RubinoReelsHorizontalListViewWrapper(Context context, BaseFragment parentFragment) {
        super(context);
        setOrientation(VERTICAL);

        TextView textView = new TextView(context);
        textView.setTextSize(15);
        textView.setGravity(Gravity.LEFT);
        textView.setTypeface(Theme.getRubinoTypeFaceBold());
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        textView.setText(LocaleController.getString(R.string.reels_suggested));
        textView.setPadding(AndroidUtilities.dp(16), 0, 0, AndroidUtilities.dp(4));
        addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT));


        addView(reelsHorizontalListView = new RubinoReelsHorizontalListViewWrapper.RubinoReelsHorizontalListView(context, parentFragment, this), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        reelsHorizontalListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Child indices shift while the row moves, so any horizontal movement sends the
                // next search back to the first attached child.
                if (dx != 0) {
                    playingItemOffset = 0;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The search runs only once scrolling settles, not during flings.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    playVideoInListIfNeeded();
                }
            }
        });
    }

    /**
     * playingItemOffset indexes the currently attached children (getChildAt), not adapter
     * positions. currentPlayingPositon records the child index last chosen for playback.
     */
    int playingItemOffset = 0;
    int currentPlayingPositon = -1;

    /**
     * Calls back into playVideoInListIfNeeded, which reschedules this runnable at its start, so
     * the check repeats every 5 seconds while attached.
     */
    Runnable autoPlayRunnable = () -> playVideoInListIfNeeded();

    /**
     * Set on detach and cleared on attach. It gates only the search; the reschedule at the top of
     * playVideoInListIfNeeded still happens.
     */
    boolean isPaused = false;

    /**
     * Cancel-then-post keeps one pending check, always 5000 ms after the latest call, including
     * recursive calls. Example: child 0 is cut off on the left and child 1 is fully visible.
     * Offset 0 goes left, the offset becomes 1, the method recurses and plays child 1. Every
     * exception from the search is swallowed.
     */
    private void playVideoInListIfNeeded() {
        org.melriria.messenger.AndroidUtilities.cancelRunOnUIThread(autoPlayRunnable);
        org.melriria.messenger.AndroidUtilities.runOnUIThread(autoPlayRunnable, 5000);
        if (!isPaused && reelsHorizontalListView != null && reelsHorizontalListView.getLayoutManager() != null) {
            Rect thisCellBounds = new Rect();
            // The visible rect is in the list's own coordinates, the same space as a child's
            // getLeft and getRight, so the two can be compared directly.
            reelsHorizontalListView.getLocalVisibleRect(thisCellBounds);
            if (reelsHorizontalListView.getChildCount() > 0) {
                try {
                    View currentChild = reelsHorizontalListView.getChildAt(playingItemOffset);
                    if (currentChild instanceof ReelItemCell) {
                        // A cell is played only when it lies strictly inside the list's visible
                        // bounds on both sides. A cell cut off on the left moves the search one
                        // child to the right. A cell cut off on the right restarts the search from
                        // the first child.
                        if (currentChild.getLeft() > thisCellBounds.left && currentChild.getRight() < thisCellBounds.right) {
                            currentPlayingPositon = playingItemOffset;
                            // A cell that is already playing is not restarted, so the periodic
                            // check leaves running playback alone.
                            if (!((ReelItemCell) currentChild).isPlaying())
                                playVideo(((ReelItemCell) currentChild));
                        } else if (currentChild.getLeft() < thisCellBounds.left) {
                            playingItemOffset++;
                            playVideoInListIfNeeded();
                        } else if (playingItemOffset > 0) {
                            playingItemOffset = 0;
                            playVideoInListIfNeeded();
                        }
                    } else if (playingItemOffset > 0) {
                        playingItemOffset = 0;
                        playVideoInListIfNeeded();
                    }
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Cancelling here stops the 5-second loop. The player is released completely, so the next play
     * builds a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        isPaused = true;
        org.melriria.messenger.AndroidUtilities.cancelRunOnUIThread(autoPlayRunnable);
        pauseAndReleasePlayers();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        isPaused = false;
        // The first auto-play check runs 150 ms after attach instead of immediately.
        org.melriria.messenger.AndroidUtilities.runOnUIThread(autoPlayRunnable, 150);
        super.onAttachedToWindow();
    }

    /**
     * Pauses first, then releases fully, which also detaches the texture view from the player.
     */
    public void pauseAndReleasePlayers() {
        if (reelsHorizontalListView != null) {
            reelsHorizontalListView.pausePlayer();
            reelsHorizontalListView.releasePlayer(true);
        }
    }

    public void playVideo(ReelItemCell view) {
        reelsHorizontalListView.playVideo(view);
    }

    /**
     * Reached from the delegate's onVideoEnd. If the next child is cut off on the right, the
     * search falls back to child 0, so the visible cells play in turn and wrap around.
     */
    private void playNext() {
        playingItemOffset++;
        playVideoInListIfNeeded();
    }

    /**
     * RecyclerView of reel cells that owns the single preview player, the 500 ms duration check,
     * and the impressions gathered from its cells.
     */
    public static class RubinoReelsHorizontalListView extends RecyclerListView {
        BaseFragment parentFragment;
        Context mContext;

        /**
         * Backing data for ListAdapter. It is replaced or extended only through
         * addOrUpdateReelsList.
         */
        ArrayList<RubinoNewPostObject> arrayList;
        RubinoReelsHorizontalListViewWrapper parent;

        public RubinoReelsHorizontalListView(Context context, BaseFragment parentFragment, RubinoReelsHorizontalListViewWrapper parent) {
            super(context);
            this.parentFragment = parentFragment;
            this.parent = parent;
            this.mContext = context;
            arrayList = new ArrayList<>();

            setPadding(AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2), 0);
            setItemAnimator(null);
            setLayoutAnimation(null);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            };
            // Forcing left-to-right makes child left and right positions grow with adapter order,
            // which the wrapper's left-to-right search relies on.
            if (Build.VERSION.SDK_INT >= 17) {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            setLayoutManager(layoutManager);
            setAdapter(new ListAdapter());
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Only ids returned in the result are removed from the map, so ids the core did not
            // return stay queued for a later detach.
            if (impressionIdViewed != null && !impressionIdViewed.isEmpty()) {
                AccountInstance.getInstance(UserConfig.selectedAccount).getRubinoCore().addImpressionIds(impressionIdViewed, new LoadListener<Set<String>>() {
                    @Override
                    public void onDidLoad(Set<String> result) {
                        if (result != null)
                            for (String s : result)
                                impressionIdViewed.remove(s);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Asks the third ancestor up not to intercept this gesture, so an outer container
            // keeps its hands off horizontal drags on the row.
            if (getParent() != null && getParent().getParent() != null && getParent().getParent().getParent() != null) {
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }
            return super.onInterceptTouchEvent(event);
        }

        /**
         * One player is shared by all cells and is created lazily in playVideo. playingCell is the
         * cell it currently renders into, and the callbacks below read it.
         */
        private ExploreVideoPlayer videoPlayer;
        ReelItemCell playingCell;


        /**
         * Shows the cell's thumbnail again and stops the duration loop before touching the player.
         * true releases the player and clears its texture; false first drops the delegate and
         * pauses, as used from the idle-state callback. The pending file load for the cell's
         * playing object is cancelled, and videoPlayer is nulled so the next playVideo builds a
         * fresh player.
         */
        private void releasePlayer(boolean releasePlayerCompletely) {
            if (playingCell != null)
                playingCell.photoVideoView.imageView.setVisibility(VISIBLE);
            myHandler.removeCallbacks(runnable);

            if (videoPlayer == null) return;
            videoPlayer.finishLoadMetrics();

            if (releasePlayerCompletely) {
                videoPlayer.releasePlayer();
                videoPlayer.setTextureView(null);
            } else {
                videoPlayer.setDelegate(null);
                videoPlayer.pause();
                videoPlayer.releasePlayer();
            }

            if (playingCell != null && playingCell.photoVideoView != null && playingCell.photoVideoView.playingObject != null) {
                FileLoaderRubinoPost.getInstance(UserConfig.selectedAccount).cancelLoadFile(playingCell.photoVideoView.playingObject);
                playingCell.photoVideoView.playingObject = null;
            }
            videoPlayer = null;

            if (playingCell != null && playingCell.photoVideoView != null)
                playingCell.photoVideoView.isPlaying = false;
        }

        /**
         * With clear set, the list is replaced; otherwise items are appended. In both cases the
         * whole adapter is refreshed.
         */
        public void addOrUpdateReelsList(ArrayList<RubinoNewPostObject> items, boolean clear) {
            if (clear)
                arrayList.clear();
            arrayList.addAll(items);
            getAdapter().notifyDataSetChanged();
        }

        private void pausePlayer() {
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
        }

        /**
         * Pauses and marks the cell stopped, then notifies the delegate, whose onVideoEnd advances
         * the wrapper to the next child.
         */
        private void onEnd() {
            pausePlayer();
            if (playingCell != null) {
                playingCell.onPlayerStopped();
            }
            if (delegate != null && playingCell != null) {
                delegate.onVideoEnd(playingCell);
            }
        }

        /**
         * playingCell is switched before the player exists so that every callback refers to the
         * new cell. A player survives across cells until releasePlayer nulls it. The delegate's
         * preparePlayer feeds a uri only to a player that already exists.
         */
        public void playVideo(ReelItemCell view) {
            pausePlayer();
            playingCell = view;
            if (videoPlayer == null) {
                videoPlayer = new ExploreVideoPlayer() {

                    @Override
                    public void play() {
                        super.play();
                    }

                    @Override
                    public void pause() {
                        super.pause();
                    }

                    @Override
                    public void onMediaItemTransition(@Nullable MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
                        super.onMediaItemTransition(mediaItem, reason);
                        // Looping is on, so a repeat transition marks one full pass of a short
                        // clip and is treated as the end, advancing to the next cell.
                        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                            if (delegate != null)
                                delegate.onVideoEnd(playingCell);
                        }

                    }

                    @Override
                    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
                        super.onEvents(player, events);
                        // Checks the same 3000 ms limit as the handler loop, on every batch of
                        // player events.
                        if (player.getPlayWhenReady() && player.getCurrentPosition() >= MAX_PLAYING_DURATION)
                            onEnd();
                    }
                };
                videoPlayer.setDelegate(new ExploreVideoPlayer.VideoPlayerDelegate() {
                    @Override
                    public void onStateChanged(final boolean playWhenReady, final int playbackState, boolean pixPlayer) {
                        // An idle state or pixPlayer drops the delegate, pauses and releases the
                        // player. The next playVideo call then builds a new one.
                        if (pixPlayer || playbackState == ExoPlayer.STATE_IDLE) {
                            if (MyLog.isDebugAble && playbackState == ExoPlayer.STATE_IDLE) {
                                MyLog.e("ExploreVideo", "state idle occurred");
                            }
                            releasePlayer(false);
                        } else {
                            updatePlayerState(playWhenReady, playbackState);
                        }

                        // Runs after either branch above, so an ended state while playWhenReady
                        // still advances even if the player was just released.
                        if (playWhenReady && playbackState == ExoPlayer.STATE_ENDED)
                            onEnd();

                    }

                    @Override
                    public void onError(final ExploreVideoPlayer player, final Exception e) {
                        // Errors from a player that has since been replaced are ignored.
                        if (videoPlayer != player) return;
                        if (e instanceof ExoPlaybackException) {
                            onEnd();
                        }
                    }

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                        // The texture is made opaque only after its scale is set.
                        if (playingCell.photoVideoView.videoTextureView != null) {
                            scaleVideoTextureIfNeeded(playingCell, width, height, unappliedRotationDegrees);
                            playingCell.photoVideoView.videoTextureView.setAlpha(1.0f);
                        }
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        // The flag makes this first-frame redraw happen once per cell.
                        if (playingCell != null && playingCell.photoVideoView != null && !playingCell.photoVideoView.textureUploaded) {
                            playingCell.photoVideoView.textureUploaded = true;
                            playingCell.photoVideoView.containerView.invalidate();
                        }
                    }
                });
            }

            myHandler.removeCallbacks(runnable);
            myHandler.postDelayed(runnable, 500);
            view.playVideo();

        }

        /**
         * One delegate instance is shared by every reel cell the adapter creates.
         */
        ReelItemCell.SharedPhotoVideoCellDelegate delegate = new ReelItemCell.SharedPhotoVideoCellDelegate() {
            @Override
            public void didClickItem(ReelItemCell cell, RubinoNewPostObject presentingObject) {

                //Transition animation values are needed
                float fragmentPresentOriginX = cell.getX() + cell.getWidth() / 2f;
                View view = (View) cell.getParent().getParent().getParent().getParent();
                // The origin Y sums the Y of the fourth ancestor, the grandparent and the parent,
                // plus half the cell height. Together with the X centre it gives the point the
                // expand animation starts from.
                float fragmentPresentOriginY = view.getY() + ((View) cell.getParent().getParent()).getY() + ((View) cell.getParent()).getY() + cell.getHeight() / 2f;


                //New fragment
                BaseFragment fragment;
                {
                    // Opens the clicked post in ReelsFragment with the SuggestedPost location. The
                    // expand and collapse animations use the origin computed above.
                    fragment = new ReelsFragment(presentingObject, null, RelatedLocationEnum.SuggestedPost);

                    fragment.swipeDownEnabled = true;
                    fragment.presentAnimationType = ActionBarAnimationType.EXPAND;
                    fragment.dismissAnimationType = ActionBarAnimationType.COLLAPSE;
                    fragment.fragmentPresentOriginX = fragmentPresentOriginX;
                    fragment.fragmentPresentOriginY = fragmentPresentOriginY;

                }
                parentFragment.presentFragment(fragment);

            }

            @Override
            public boolean didLongPressedItem(ReelItemCell cell, RubinoNewPostObject item) {
                return ReelItemCell.SharedPhotoVideoCellDelegate.super.didLongPressedItem(cell, item);
            }

            @Override
            public void onVideoEnd(ReelItemCell reelItemCell) {
                // Every end of a preview moves the wrapper's search one child to the right.
                parent.playNext();
            }

            @Override
            public void preparePlayer(Uri videoUri, PhotoViewerObject playingObject, TextureView textureView, ReelItemCell cell) {
                // A no-op when no player exists. Otherwise the player renders into the cell's
                // texture and plays the uri muted, looping and without waiting for a play call.
                if (videoPlayer == null)
                    return;
                if (textureView != null)
                    videoPlayer.setTextureView(textureView);

                videoPlayer.preparePlayer(videoUri, "rubino");
                videoPlayer.setPlayWhenReady(true);
                videoPlayer.setLooping(true);
                videoPlayer.setMute(true);
            }
        };


        /**
         * Keyed by impression id, so a cell reporting the same id twice keeps one entry.
         */
        Map<String, ImpressionDataObject> impressionIdViewed = new HashMap<>();

        /**
         * In milliseconds, compared with the player's current position.
         */
        private int MAX_PLAYING_DURATION = 3000;

        /**
         * Scales the texture around the cell centre so the video keeps its proportions, filling
         * the cell and cutting the overflow on one axis.
         */
        private void scaleVideoTextureIfNeeded(ReelItemCell cell, int width, int height, int rotationDegrees) {
            if (cell == null || cell.photoVideoView == null) {
                return;
            }
            TextureView textureView = cell.photoVideoView.videoTextureView;
            if (textureView == null || height == 0 || width == 0) {
                return;
            }
            // ratios below are height / width
            if (rotationDegrees != 90 && rotationDegrees != 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            float viewWidth = cell.getMeasuredWidth();
            float viewHeight = cell.getMeasuredHeight();

            // An unmeasured cell would divide by zero, so scaling is skipped until layout has run.
            if (viewWidth == 0 || viewHeight == 0) {
                return;
            }
            float viewAspectRatio = viewHeight / viewWidth;
            float videoAspectRatio = (float) width / height;
            float cellPivotX = viewWidth / 2;
            float cellPivotY = viewHeight / 2;
            float kx = 1f;
            float ky = 1f;
            if (videoAspectRatio > viewAspectRatio) {
                ky = videoAspectRatio / viewAspectRatio;
            } else {
                kx = viewAspectRatio / videoAspectRatio;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(kx, ky, cellPivotX, cellPivotY);
            textureView.setTransform(matrix);
            textureView.invalidate();
        }


        /**
         * On READY the video container is shown if it was hidden, then the list redraws.
         */
        private void updatePlayerState(boolean playWhenReady, int playbackState) {
            if (videoPlayer == null) {
                return;
            }

            if (playbackState == Player.STATE_READY && playingCell != null && playingCell.photoVideoView != null && playingCell.photoVideoView.videoContainerFrameLayout != null) {
                if (playingCell.photoVideoView.videoContainerFrameLayout.getVisibility() != VISIBLE) {
                    playingCell.photoVideoView.videoContainerFrameLayout.setVisibility(VISIBLE);
                }
            }

            invalidate();
        }

        /**
         * Past 3000 ms of an active preview, playback ends and the next cell is chosen.
         */
        void checkDuration() {
            if (videoPlayer != null && videoPlayer.getPlayWhenReady() && videoPlayer.getCurrentPosition() >= MAX_PLAYING_DURATION) {
                onEnd();
            }
        }

        /**
         * Reposts itself every 500 ms until releasePlayer or playVideo removes it.
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkDuration();
                myHandler.postDelayed(this, 500);
            }
        };
        /**
         * Main-looper handler, so checkDuration and onEnd run on the UI thread.
         */
        private Handler myHandler = new Handler(Looper.getMainLooper());

        class ListAdapter extends RecyclerListView.SelectionAdapter {

            /**
             * reelWidth is in dp. Example: a 408 dp screen leaves 360 dp, a seventh is about 51.4
             * dp, and a reel is three sevenths, about 154 dp wide and 275 dp tall at 1.78. That
             * fits about two and a third reels across.
             */
            int screenWidthInDp = AndroidUtilities.px(AndroidUtilities.getScreenWidth(mContext));
            int availableWidthInDp = screenWidthInDp - 48;
            float oneThirdOfEachReelWidthInDp = availableWidthInDp / 7f;
            float reelWidth = oneThirdOfEachReelWidthInDp * 3;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view;
                // Type 0 holds a reel cell for a data position; any other type gets a flicker
                // placeholder of the same size.
                if (viewType == 0) {
                    view = new ReelItemCell(mContext) {
                        @Override
                        protected void onDetachedFromWindow() {
                            // When the playing cell scrolls out, its preview is paused and marked
                            // stopped, but the shared player is not released.
                            if (this == playingCell) {
                                pausePlayer();
                                onPlayerStopped();
                            }
                            super.onDetachedFromWindow();
                        }

                        @Override
                        public void addToCollection(ImpressionDataObject impressionDataObject) {
                            // Impressions without an id are dropped.
                            if (impressionDataObject != null && impressionDataObject.getID() != null) {
                                impressionIdViewed.put(impressionDataObject.getID(), impressionDataObject);
                            }
                        }
                    };
                    ((ReelItemCell) view).setDelegate(delegate);
                    view.setLayoutParams(LayoutHelper.createFrame((int) reelWidth, reelWidth * 1.78f, Gravity.CENTER, 8, 8, 8, 8));

                } else {
                    view = new NewFlickerLoadingView(mContext);
                    ((NewFlickerLoadingView) view).setViewType(29);
                    ((NewFlickerLoadingView) view).setParentSize(AndroidUtilities.dp(reelWidth), AndroidUtilities.dp(reelWidth * 1.78f), 0);
                    view.setLayoutParams(LayoutHelper.createFrame((int) reelWidth, reelWidth * 1.78f, Gravity.CENTER, 8, 8, 8, 8));
                }
                return new Holder(view);
            }


            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Positions past the data are left unbound.
                if (position < arrayList.size())
                    ((ReelItemCell) holder.itemView).setItem(arrayList.get(position), true);
            }

            @Override
            public int getItemCount() {
                return arrayList.size();
            }

            @Override
            public int getItemViewType(int position) {
                if (position < arrayList.size())
                    return 0;
                return 1;
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                // No holder is reported as enabled; clicks reach the cells through the shared
                // delegate's didClickItem.
                return false;
            }
        }
    }
}
