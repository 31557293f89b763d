package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.jallavan.rubinonew.model.VideoFileObject;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.ui.cells.RubinoBaseImpressionCell;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A reel in a horizontal strip: its cover, over which its video plays muted when the strip asks.
 * The host gives the player; the cell hands it the video and a texture view. Subclasses collect
 * the impression reported once the reel has been seen long enough.
 */
public abstract class ReelItemCell extends RubinoBaseImpressionCell {

    public interface SharedPhotoVideoCellDelegate {
        void didClickItem(ReelItemCell cell, RubinoNewPostObject post);

        /** Nothing happens on a long press unless the host says otherwise. */
        default boolean didLongPressedItem(ReelItemCell cell, RubinoNewPostObject post) {
            return false;
        }

        void onVideoEnd(ReelItemCell cell);

        void preparePlayer(Uri videoUri, PhotoViewerObject playingObject, TextureView textureView, ReelItemCell cell);
    }

    /** The views and the playback state of the cell's video. */
    public static class PhotoVideoView {
        public FrameLayout containerView;
        public ImageView imageView;
        public FrameLayout videoContainerFrameLayout;
        public TextureView videoTextureView;
        public PhotoViewerObject playingObject;
        public boolean isPlaying;
        public boolean textureUploaded;
    }

    public final PhotoVideoView photoVideoView = new PhotoVideoView();
    private SharedPhotoVideoCellDelegate delegate;
    private RubinoNewPostObject currentPost;
    private boolean impressionEnabled;

    public ReelItemCell(Context context) {
        super(context, 1);
        photoVideoView.containerView = this;
        setBackgroundColor(Theme.getColor(Theme.key_sharedMedia_photoPlaceholder));

        photoVideoView.imageView = new ImageView(context);
        photoVideoView.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoVideoView.imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The video lies over the cover and hides it once its frames are drawn.
        photoVideoView.videoContainerFrameLayout = new FrameLayout(context);
        photoVideoView.videoContainerFrameLayout.setVisibility(GONE);
        addView(photoVideoView.videoContainerFrameLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        setOnClickListener(v -> {
            if (delegate != null && currentPost != null) {
                delegate.didClickItem(this, currentPost);
            }
        });
        setOnLongClickListener(v -> delegate != null && currentPost != null && delegate.didLongPressedItem(this, currentPost));
    }

    public void setDelegate(SharedPhotoVideoCellDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows the reel's cover. With impressionEnabled the cell reports its impression once seen.
     */
    public void setItem(RubinoNewPostObject post, boolean impressionEnabled) {
        currentPost = post;
        this.impressionEnabled = impressionEnabled;
        onPlayerStopped();
        GlideHelper.load(getContext(), photoVideoView.imageView, post != null ? post.getPostThumbnail() : null);
    }

    public boolean isPlaying() {
        return photoVideoView.isPlaying;
    }

    /**
     * Hands the reel's video to the host's player: the file on disk when it is loaded, otherwise
     * its address. The video shows once its first frame is drawn.
     */
    public void playVideo() {
        PostFileObject file = currentPost != null ? currentPost.getFirstFile() : null;
        VideoFileObject video = file != null ? file.getVideo_file() : null;
        if (video == null || video.getVideo_url() == null || delegate == null) {
            return;
        }
        PhotoViewerObject object = new PhotoViewerObject();
        object.setForVideo(currentPost.getPost().getId(), video.getMain_cover_url(), video.getVideo_url(), 0, 0, video.getDuration() != null ? video.getDuration() : 0, true);
        photoVideoView.playingObject = object;
        if (photoVideoView.videoTextureView == null) {
            photoVideoView.videoTextureView = new TextureView(getContext());
            photoVideoView.videoContainerFrameLayout.addView(photoVideoView.videoTextureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        photoVideoView.videoTextureView.setAlpha(0f);
        photoVideoView.textureUploaded = false;
        photoVideoView.isPlaying = true;
        Uri uri = object.checkIsFileExist() ? Uri.fromFile(object.getDownloadFile()) : Uri.parse(object.filePath);
        delegate.preparePlayer(uri, object, photoVideoView.videoTextureView, this);
    }

    /** Back to the cover: the video view is hidden until the next play. */
    public void onPlayerStopped() {
        photoVideoView.isPlaying = false;
        photoVideoView.textureUploaded = false;
        photoVideoView.videoContainerFrameLayout.setVisibility(GONE);
        photoVideoView.imageView.setVisibility(VISIBLE);
    }

    @Override
    public boolean isImpressionEnable() {
        return impressionEnabled && currentPost != null && currentPost.getPost() != null;
    }

    @Override
    public ImpressionDataObject getImpressionData() {
        if (currentPost == null || currentPost.getPost() == null || currentPost.getPost().getId() == null) {
            return null;
        }
        return new ImpressionDataObject(new PostIDObject(currentPost.getPost().getId(), currentPost.getProfileIDFromPost()), currentPost.getPost().getTrack_id());
    }

    @Override
    public float getMinDuration() {
        return 1500;
    }

    @Override
    public float getMinPercent() {
        return 0.7f;
    }
}
