/*
 * Lays out one horizontal row of post thumbnail tiles for a grid, and reports clicks, long presses
 * and how long each tile's image stayed on screen. The row owns six PhotoVideoView children,
 * created once in the constructor. setItemsCount decides how many of them are visible, and
 * onMeasure sizes only those: it splits the screen width (490dp on tablets) with 2dp gaps between
 * tiles. setItem stores a post and its outer position per slot, and the click listeners read those
 * arrays when the click happens. Each tile starts a view timer once its bitmap has loaded, and
 * passes the elapsed time to the shared delegate when it detaches.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import app.rbmain.a.R;

import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class NewPostInGridCell extends FrameLayout {
    /**
     * Receives clicks and long presses from the row; setDelegate also copies it into every tile so
     * the tiles can report detach timing themselves.
     */
    private SharedPhotoVideoCellDelegate delegate;
    /**
     * Always six tiles, created in the constructor; slot index equals the array index and the
     * view's tag.
     */
    public PhotoVideoView[] photoVideoViews;
    /**
     * Post shown in each slot, or null once setItem empties that slot.
     */
    private RubinoNewPostObject[] posts;
    /**
     * Caller-supplied position for each slot, returned in click callbacks next to the slot index,
     * so the caller can map a tile back to its own list.
     */
    private int[] indexes;
    /**
     * Tile height divided by tile width, applied in calculateHeight; 1.0 gives square tiles.
     */
    private float heightRatio;
    private int itemsCount;
    /**
     * True only while onMeasure rewrites child layout params, so the layout requests those changes
     * trigger are dropped instead of scheduling another pass of this row.
     */
    private boolean ignoreLayout;
    private Context context;
    /**
     * The first row gets no 2dp top gap; every other row is pushed down by 2dp.
     */
    private boolean isFirst;

    /**
     * Defaults to type_profile; type_search makes the tiles hide their type and close-friends
     * badges.
     */
    public int pageType;
    public static int type_profile = 0;
    public static int type_search = 1;

    /**
     * Callbacks from the row and its tiles. didLongPressedItem returns false by default, so long
     * presses go unconsumed unless the caller overrides it.
     */
    public interface SharedPhotoVideoCellDelegate {
        void didClickItem(NewPostInGridCell cell, int index, RubinoNewPostObject post, int itemNum);
        default boolean didLongPressedItem(NewPostInGridCell cell, RubinoNewPostObject post, int index, int itemNum) {
            return false;
        }
        /**
         * attachDuration is in milliseconds, measured from image load or reattach until detach.
         */
        void onDetached(PhotoVideoView view, RubinoNewPostObject currentPostObject, long attachDuration);
    }

    public NewPostInGridCell(Context context) {
        super(context);
        pageType=type_profile;
        this.context = context;
        posts = new RubinoNewPostObject[6];
        photoVideoViews = new PhotoVideoView[6];
        indexes = new int[6];
        for (int a = 0; a < 6; a++) {
            photoVideoViews[a] = new PhotoVideoView(context);
            addView(photoVideoViews[a]);
            photoVideoViews[a].setVisibility(INVISIBLE);
            // The tag lets the shared lambdas find their slot. posts and indexes are read at click
            // time, so they reflect the latest setItem call.
            photoVideoViews[a].setTag(a);
            photoVideoViews[a].setOnClickListener(v -> {
                if (delegate != null) {
                    int tag = (Integer) v.getTag();
                    delegate.didClickItem(NewPostInGridCell.this, indexes[tag], posts[tag], tag);
                }
            });
            photoVideoViews[a].setOnLongClickListener(v -> {
                if (delegate != null) {
                    int tag = (Integer) v.getTag();
                    return delegate.didLongPressedItem(NewPostInGridCell.this, posts[tag], indexes[tag], tag);
                }
                return false;
            });
        }
    }

    /**
     * Any ratio other than exactly 1.0 switches the tiles to FIT_CENTER, so the whole image fits a
     * non-square tile; exactly 1.0 uses FIT_XY. Hidden tiles are updated too.
     */
    public void setHeightRatio(float ratio) {
        heightRatio = ratio;
        if (photoVideoViews != null) {
            if (heightRatio != 1.0f) {
                for (int a = 0; a < 6; a++) {
                    photoVideoViews[a].imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else {
                for (int a = 0; a < 6; a++) {
                    photoVideoViews[a].imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
        }
    }

    /**
     * Forwards the redraw to all six tiles, including invisible ones, before redrawing the row
     * itself.
     */
    @Override
    public void invalidate() {
        for (int a = 0; a < 6; a++) {
            photoVideoViews[a].invalidate();
        }
        super.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Tiles keep their own reference because onDetached is called from inside each tile, not from
     * the row.
     */
    public void setDelegate(SharedPhotoVideoCellDelegate sharedPhotoVideoCellDelegate) {
        delegate = sharedPhotoVideoCellDelegate;
        if (photoVideoViews == null) {
            return;
        }
        for (int a = 0; a < photoVideoViews.length; a++) {
            photoVideoViews[a].delegate = sharedPhotoVideoCellDelegate;
        }
    }

    /**
     * Tiles below count become visible and the rest hidden, and any animation is cancelled. For
     * example, count 3 shows slots 0 to 2. onMeasure also uses this value to decide how many tiles
     * to size.
     */
    public void setItemsCount(int count) {
        for (int a = 0; a < photoVideoViews.length; a++) {
            photoVideoViews[a].clearAnimation();
            photoVideoViews[a].setVisibility(a < count ? VISIBLE : INVISIBLE);
        }
        itemsCount = count;
    }

    public void setIsFirst(boolean value) {
        isFirst = value;
    }

    /**
     * Shortcut that keeps both the "just seen" overlay and the view count hidden.
     */
    public void setItem(int index, int a, RubinoNewPostObject postObject) {
        setItem(index, a, postObject, false, false );
    }

    /**
     * index is the slot (0 to 5) and a is the outer position reported back on click. A null post
     * hides the slot and stops its animation.
     */
    public void setItem(int index, int a, RubinoNewPostObject postObject, boolean showJustSeen, boolean showViewCount) {
        posts[index] = postObject;
        indexes[index] = a;
        if (postObject != null) {
            photoVideoViews[index].setVisibility(VISIBLE);
            photoVideoViews[index].setPost(postObject, showJustSeen, showViewCount, pageType);
        } else {
            photoVideoViews[index].clearAnimation();
            photoVideoViews[index].setVisibility(INVISIBLE);
            posts[index] = null;
        }
    }

    /**
     * Skips requests made while onMeasure is changing child params, so one measure pass doesn't
     * schedule another.
     */
    @Override
    public void requestLayout() {
        if (ignoreLayout) {
            return;
        }
        super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemSize = getItemSize(itemsCount);
        ignoreLayout = true;
        for (int a = 0; a < itemsCount; a++) {
            FrameLayout.LayoutParams layoutParams = (LayoutParams) photoVideoViews[a].getLayoutParams();
            layoutParams.topMargin = (isFirst ? 0 : AndroidUtilities.dp(2));
            // Each tile starts one tile plus a 2dp gap after the previous one. For example, with a
            // 1080px screen, dp(2)=4 and three items, itemSize is (1080-8)/3=357, so the left
            // margins are 0, 361 and 722.
            layoutParams.leftMargin = (itemSize + AndroidUtilities.dp(2)) * a;
            // the last item takes the remaining width of the row
            if (a == itemsCount - 1) {
                // Continuing the example, the last width is 1080-361*2=358, which absorbs the
                // pixel lost to integer division in getItemSize.
                if (AndroidUtilities.isTablet()) {
                    layoutParams.width = AndroidUtilities.dp(490) - (itemSize + AndroidUtilities.dp(2)) * (itemsCount - 1);
                } else {
                    layoutParams.width = AndroidUtilities.displaySize.x - (itemSize + AndroidUtilities.dp(2)) * (itemsCount - 1);
                }
            } else {
                layoutParams.width = itemSize;
            }
            // Height comes from itemSize, not from each tile's width, so a wider last tile keeps
            // the same height as the others.
            layoutParams.height = calculateHeight(itemSize);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            photoVideoViews[a].setLayoutParams(layoutParams);
        }
        ignoreLayout = false;
        // The row's height is forced to the top gap plus one tile height, whatever height spec the
        // parent passed in.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((isFirst ? 0 : AndroidUtilities.dp(2)) + calculateHeight(itemSize), MeasureSpec.EXACTLY));
    }

    private int calculateHeight(int itemSize) {
        return (int) (itemSize * heightRatio);
    }

    /**
     * Width of each non-last tile: the available width minus (itemsCount-1) gaps, divided evenly
     * and floored. It is static, so other code can compute the same size without a cell.
     */
    public static int getItemSize(int itemsCount) {
        return AndroidUtilities.isTablet() ? (AndroidUtilities.dp(490) - (itemsCount - 1) * AndroidUtilities.dp(2)) / itemsCount : (AndroidUtilities.displaySize.x - (itemsCount - 1) * AndroidUtilities.dp(2)) / itemsCount;
    }

    /**
     * One grid tile stacked in a container: the thumbnail, a type badge at top right, a
     * close-friends badge at top left, a view count at bottom left and a full-size "just seen"
     * overlay.
     */
    public static class PhotoVideoView extends FrameLayout {

        private boolean justSeen;
        private FrameLayout container;
        private ImageView imageView;
        private Paint backgroundPaint = new Paint();
        public RubinoNewPostObject currentPostObject;
        private AnimatorSet animator;
        private ImageView smallIcon;
        private ImageView closeFriendIcon;
        private Context context;
        private SharedPhotoVideoCellDelegate delegate;
        /**
         * Time in milliseconds when the image became visible; -1 means no timing is running, and
         * onDetachedFromWindow reports only values above 0.
         */
        public long startViewTime;
        public TextView viewCountTextView;
        private TextView justSeentextView;
        private FrameLayout viewCountContainer;
        /**
         * Set by the bitmap request's callbacks and reset by setPost; onAttachedToWindow uses it
         * to restart timing.
         */
        public boolean imageLoaded;


        public PhotoVideoView(Context context) {
            super(context);
            this.context = context;
            // A FrameLayout skips onDraw by default; this flag lets onDraw paint the background
            // rectangle.
            setWillNotDraw(false);

            container = new FrameLayout(context);
            addView(container, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            smallIcon = new ImageView(context);
            container.addView(smallIcon, LayoutHelper.createFrame(32, 32, Gravity.RIGHT | Gravity.TOP));

            closeFriendIcon = new ImageView(context);
            closeFriendIcon.setImageResource(R.drawable.ic_close_friend_circle);
            closeFriendIcon.setVisibility(View.GONE);
            container.addView(closeFriendIcon, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.TOP,4, 4, 0, 0));

            viewCountContainer = new FrameLayout(context);
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(R.drawable.ic_rubino_view);
            viewCountTextView = ViewHelper.createTextViewRubino(context, 13, Color.WHITE, false);
            viewCountTextView.setShadowLayer(20, 1, 1, Color.parseColor("#80000000"));
            viewCountContainer.addView(iconView, LayoutHelper.createFrame(16, 16, Gravity.LEFT | Gravity.CENTER_VERTICAL));
            viewCountContainer.addView(viewCountTextView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 0, 0, 0));
            viewCountContainer.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
            container.addView(viewCountContainer, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));

            viewCountContainer.setVisibility(View.GONE);

            justSeentextView = ViewHelper.createTextViewRubino(context, 13, Color.WHITE, false);
            justSeentextView.setGravity(Gravity.CENTER);
            justSeentextView.setText(LocaleController.getString(R.string.justSeen));
            justSeentextView.setBackgroundColor(Color.parseColor("#CC000000"));
            // Added last, so when visible it covers the thumbnail and all the badges.
            container.addView(justSeentextView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * A tile reattached with an already loaded bitmap restarts timing at once; otherwise
         * timing waits for the load callback.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (imageView != null && imageLoaded) {
                startViewTime = System.currentTimeMillis();
            } else {
                startViewTime = -1;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Reports only when timing is running. The timer is then reset, so one attach span is
            // never reported twice.
            if (startViewTime > 0 && this.delegate!=null) {
                this.delegate.onDetached(this, currentPostObject,System.currentTimeMillis() - startViewTime);
            }
            startViewTime = -1;
        }

        /**
         * True when the visible part of the tile's height is strictly greater than
         * minVisibleRatio. For example, 150 visible pixels of 300 gives 0.5, which passes 0.4 but
         * fails 0.5. It is false when the tile is fully off-screen or has zero height.
         */
        public boolean isInRect(float minVisibleRatio) {
            Rect rect = new Rect();
            boolean inRect = false;
            if (getLocalVisibleRect(rect)) {
                boolean hasSize = getHeight() > 0;
                if (hasSize) {
                    float ratio = rect.height() * 1f / getHeight();
                    return ratio > minVisibleRatio;
                }
            }
            return inRect;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }

        /**
         * A new post resets the timer and the loaded flag. The thumbnail URL is requested twice:
         * once through GlideHelper into imageView for display, and once through
         * loadWithColorPlaceHolder to track when the bitmap is ready.
         */
        public void setPost(RubinoNewPostObject post, boolean showJustSeen, boolean showViewcount, int pageType) {
            justSeen = showJustSeen;
            startViewTime = -1;
            imageLoaded = false;
            justSeentextView.setVisibility(showJustSeen ? VISIBLE : GONE);
            viewCountTextView.setText(post.getViewCountStringInEnglish());
            viewCountContainer.setVisibility(showViewcount ? VISIBLE : GONE);
            currentPostObject = post;
            imageView.setVisibility(VISIBLE);
            GlideHelper.loadWithColorPlaceHolder(context, imageView, currentPostObject.getPostThumbnail(), Theme.getColor(Theme.key_sharedMedia_photoPlaceholder));
            loadWithColorPlaceHolder(currentPostObject.getPostThumbnail(), Theme.getColor(Theme.key_sharedMedia_photoPlaceholder));
            if (pageType == NewPostInGridCell.type_search ) {
                smallIcon.setVisibility(View.GONE);
                closeFriendIcon.setVisibility(View.GONE);
            }else {
                if (currentPostObject.getPost() != null &&
                        (currentPostObject.isVideoFirstFile() || currentPostObject.isMulti())) {
                    // When a post is both a multi post and a video-first post, the multi badge
                    // wins.
                    if (currentPostObject.isMulti()) {
                        smallIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.rubino_multi_grid_album_icon));
                    } else if (currentPostObject.isVideoFirstFile()) {
                        smallIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.rubino_play_filled_32));
                    }
                    smallIcon.setVisibility(View.VISIBLE);
                } else
                    smallIcon.setVisibility(View.GONE);

                // The close-friends badge needs a non-null post whose settings mark it
                // close-friends-only.
                if (currentPostObject.getPost() != null && currentPostObject.getPost().getSettings().getShow_only_close_friend()) {
                    closeFriendIcon.setVisibility(View.VISIBLE);
                } else
                    closeFriendIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Loads the bitmap into a target that holds no view, so it shows nothing; its callbacks
         * only set imageLoaded and start or cancel the timer. If starting the request throws, the
         * exception is swallowed and timing stays off.
         */
        public void loadWithColorPlaceHolder(String url, int colorId) {
            ColorDrawable colorDrawable = new ColorDrawable(colorId);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.centerCrop();
            requestOptions.placeholder(colorDrawable);
            try {
                Glide.with(context).asBitmap().apply(requestOptions).load(url).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        imageLoaded = true;
                        startViewTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        imageLoaded = false;
                        startViewTime = -1;
                    }
                });
            } catch (Exception e) {
            }

        }

        /**
         * Also cancels and drops the animator set, if there is one, on top of the normal animation
         * clear.
         */
        @Override
        public void clearAnimation() {
            super.clearAnimation();
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        /**
         * Paints backgroundPaint over the whole tile only while the thumbnail is partly
         * transparent; a fully opaque image needs no background.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (imageView.getAlpha() != 1) {
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), backgroundPaint);
            }
        }

        /**
         * Announces "video" only for a post with data whose first file is a video; every other
         * case is announced as "photo".
         */
        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            if (currentPostObject.getPost() != null && currentPostObject.isVideoFirstFile()) {
                info.setText(LocaleController.getString(R.string.video));
            } else {
                info.setText(LocaleController.getString(R.string.photo));
            }
        }



    }
}
