/*
 * Shows one post's media as sideways pages in a ViewPager and keeps an external dot indicator in
 * step with it. setPhotoSlideObject copies the slides into a local list, rebuilds every page and
 * selects the start index. Each selection stops the running video and, when autoplay is allowed,
 * plays the new page's video in a TextureView laid over that page. Pages are found by their
 * position, stored as a tag. A second finger starts a zoom that scales the page shown between 1
 * and 3; the zoom resets when all fingers lift, and the cell delegate is told when it starts and
 * when it ends.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.VideoPlayer;

/**
 * The media slider of a post in a feed: one page per picture or video, swiped sideways, with the
 * page dots below. The video on the page shown plays (muted, looping) when autoplay is allowed.
 * Two fingers zoom the page shown; the cell delegate hears when the zoomed page lifts above other
 * cells and when it settles again.
 */
public class NewRubinoPhotoViewerCell extends FrameLayout {

    /**
     * Hears true when a zoom starts and false when it ends.
     */
    public interface PhotoViewerCellDelegate {
        void onUpdateTransitionZ(boolean value);
    }

    public interface PhotoViewerDelegate {
    }

    public interface PlayerDelegate {
    }

    /**
     * The slide on the selected page, or null when the position is outside the list.
     */
    public PhotoViewerObject currentObject;

    private final ScrollingPagerIndicator pagerIndicator;
    /**
     * Also decides whether pages start loading their files to disk.
     */
    private final boolean canAutoPlayAndDownload;
    private final ViewPager viewPager;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The list the adapter reads. It is refilled from the slide object on each bind, so the
     * adapter depends on it, not on the slide object's own list.
     */
    private final ArrayList<PhotoViewerObject> photos = new ArrayList<>();

    private PhotoSlideObject slideObject;
    /**
     * At most one player exists at a time, always for the selected page. stopVideo releases it and
     * clears both fields.
     */
    private VideoPlayer videoPlayer;
    private TextureView textureView;
    private PhotoViewerCellDelegate cellDelegate;
    private PhotoViewerDelegate photoViewerDelegate;
    private PlayerDelegate playerDelegate;
    private boolean zooming;
    /**
     * Scale of the page shown, kept within 1 to 3 and reset to 1 when the gesture ends.
     */
    private float zoom = 1f;

    public NewRubinoPhotoViewerCell(Context context, ScrollingPagerIndicator pagerIndicator, boolean canAutoPlayAndDownload) {
        super(context);
        this.pagerIndicator = pagerIndicator;
        this.canAutoPlayAndDownload = canAutoPlayAndDownload;

        viewPager = new ViewPager(context);
        viewPager.setAdapter(new SlideAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the scroll position goes to the indicator; selection goes through
                // selectPage.
                pagerIndicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        addView(viewPager, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor multiplies the current zoom, then the result is clamped. For
                // example, 2.5 times 1.5 gives 3.75, which is held at 3; 1.0 times 0.8 gives 0.8,
                // which is held at 1.
                zoom = Math.max(1f, Math.min(3f, zoom * detector.getScaleFactor()));
                // Pages carry their position as a tag, so the current item's number finds its
                // view.
                View page = viewPager.findViewWithTag(viewPager.getCurrentItem());
                if (page != null) {
                    page.setScaleX(zoom);
                    page.setScaleY(zoom);
                }
                return true;
            }
        });
    }

    public void setPhotoViewerCellDelegate(PhotoViewerCellDelegate delegate) {
        cellDelegate = delegate;
    }

    public void setPhotoViewerDelegate(PhotoViewerDelegate delegate) {
        photoViewerDelegate = delegate;
    }

    public void setPlayerDelegate(PlayerDelegate delegate) {
        playerDelegate = delegate;
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /** Shows the post's slides, starting at currentIndex. */
    public void setPhotoSlideObject(PhotoSlideObject slideObject, RubinoNewPostObject postObject, int currentIndex, int classGuid) {
        this.slideObject = slideObject;
        // The old post's player is released before the list changes, so no video keeps playing on
        // a page about to be replaced.
        stopVideo();
        photos.clear();
        if (slideObject != null) {
            photos.addAll(slideObject.getPhotos());
            // A non-positive height keeps the current size, and an equal height skips the
            // relayout.
            if (slideObject.reqCellHeight > 0) {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null && params.height != slideObject.reqCellHeight) {
                    params.height = slideObject.reqCellHeight;
                    setLayoutParams(params);
                }
            }
        }
        // getItemPosition returns POSITION_NONE, so every page is rebuilt from the new list.
        viewPager.getAdapter().notifyDataSetChanged();
        // The index is clamped into the list. With 3 slides, 5 becomes 2. With none, it is max(0,
        // -1) = 0, and selectPage then sets currentObject to null.
        int index = Math.max(0, Math.min(currentIndex, photos.size() - 1));
        pagerIndicator.setDotCount(photos.size());
        pagerIndicator.setVisibility(photos.size() > 1 ? VISIBLE : GONE);
        // Setting the item without animation does not report a selection when the item is
        // unchanged, so selectPage is called directly.
        viewPager.setCurrentItem(index, false);
        selectPage(index);
    }

    private void selectPage(int position) {
        currentObject = position >= 0 && position < photos.size() ? photos.get(position) : null;
        if (slideObject != null) {
            // Stores the position on the slide object, which keeps it across binds.
            slideObject.setCurrentIndex(position);
        }
        pagerIndicator.setCurrentPosition(position);
        // The previous page's video is always released first, even when the new slide is a
        // picture.
        stopVideo();
        if (currentObject != null && currentObject.isVideo && canAutoPlayAndDownload) {
            playVideo(position);
        }
    }

    private void playVideo(int position) {
        FrameLayout page = viewPager.findViewWithTag(position);
        if (page == null) {
            // The page is not built yet: try again once the pager has laid it out.
            viewPager.post(() -> {
                // The retry runs only if the same page is still selected, no player has started
                // meanwhile, and the page now exists. Otherwise it is dropped.
                if (currentObject != null && videoPlayer == null && viewPager.getCurrentItem() == position && viewPager.findViewWithTag(position) != null) {
                    playVideo(position);
                }
            });
            return;
        }
        PhotoViewerObject object = photos.get(position);
        // Uses the file on disk when present, otherwise the remote address. With neither, nothing
        // plays.
        Uri uri = object.checkIsFileExist() ? Uri.fromFile(object.getDownloadFile()) : (object.filePath != null ? Uri.parse(object.filePath) : null);
        if (uri == null) {
            return;
        }
        textureView = new TextureView(getContext());
        // The texture is laid over the page's cover image, which shows until frames arrive.
        page.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        videoPlayer = new VideoPlayer();
        videoPlayer.setTextureView(textureView);
        // Autoplayed video loops and stays muted.
        videoPlayer.setLooping(true);
        videoPlayer.setMute(true);
        videoPlayer.preparePlayer(uri, "other");
        videoPlayer.setPlayWhenReady(true);
    }

    private void stopVideo() {
        if (videoPlayer != null) {
            videoPlayer.releasePlayer(true);
            videoPlayer = null;
        }
        if (textureView != null) {
            // The texture is removed from whichever page holds it, so a rebuilt or reused page
            // carries no stale surface.
            if (textureView.getParent() instanceof ViewGroup) {
                ((ViewGroup) textureView.getParent()).removeView(textureView);
            }
            textureView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With more than one finger down, the cell takes the touch from the pager so it does not
        // swipe during a pinch.
        if (ev.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2 && !zooming) {
            zooming = true;
            // Stops parent views such as a scrolling list from taking the gesture during the zoom.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (cellDelegate != null) {
                cellDelegate.onUpdateTransitionZ(true);
            }
        }
        if (zooming) {
            scaleDetector.onTouchEvent(ev);
            // Only the last finger lifting or a cancel ends the zoom; lifting one of two fingers
            // does not.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                zooming = false;
                zoom = 1f;
                View page = viewPager.findViewWithTag(viewPager.getCurrentItem());
                if (page != null) {
                    // The page springs back to full size over 200 ms, matching the zoom reset to
                    // 1.
                    page.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                }
                if (cellDelegate != null) {
                    cellDelegate.onUpdateTransitionZ(false);
                }
            }
            // Every event is consumed while zooming, so the pager never receives any of it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player once the cell leaves the window.
        stopVideo();
    }

    private class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(getContext());
            // The position tag is how playVideo, the zoom and the scale reset find this page.
            page.setTag(position);
            page.setBackgroundColor(Color.BLACK);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PhotoViewerObject object = photos.get(position);
            // A video page shows its cover picture until playback starts; a picture page shows
            // itself.
            PhotoViewerObject image = object.isVideo ? object.imageObject : object;
            if (canAutoPlayAndDownload) {
                // The slide's file on disk is what a story made of the post uses.
                FileLoaderRubinoPost.getInstance(UserConfig.selectedAccount).loadFile(object);
            }
            String path = null;
            if (image != null) {
                // The local file is preferred; otherwise the remote address is shown. A video
                // without a cover gives a null path, and the placeholder colour shows instead.
                path = image.checkIsFileExist() ? image.getDownloadFile().getPath() : image.filePath;
            }
            GlideHelper.loadWithColorPlaceHolder(getContext(), imageView, path, Theme.getColor(Theme.key_sharedMedia_photoPlaceholder));
            page.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View page = (View) object;
            // The player is released only when its texture sits on the page being removed, so
            // removing a far-off page leaves playback running.
            if (textureView != null && textureView.getParent() == page) {
                stopVideo();
            }
            container.removeView(page);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Treats every page as gone on each data change, forcing a full rebuild.
            return POSITION_NONE;
        }
    }
}
