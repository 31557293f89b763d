/*
 * Lets the user pick a cover for a video post, either by scrubbing to a frame or by choosing a
 * gallery image. createView builds a rounded 9:16 media box. createTextureView adds a TextureView
 * that preparePlayer attaches to a paused, looping VideoPlayer. prepareVideoCoverTimeLine adds a
 * timeline whose progress callback seeks that player, plus a gallery button that lays a still
 * image over the video. The fragment runs in one of two modes, a new post held in currentMedia or
 * an existing post held in currentFile, and isEditPost chooses between them throughout. On done,
 * only new posts get the chosen cover bitmap and thumbnail written back.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.components.SSHVideoCoverTimelinePlayView;
import ir.jallavan.rghapp.rubinoPostSlider.NewAddPostActivity;
import ir.jallavan.rubinonew.model.PostFileObject;

import java.io.File;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.ImageLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.VideoPlayer;
import org.melriria.ui.Components.ViewHelper;

public class RubinoCreateCoverFragment extends BaseFragment {
    private FrameLayout containerView;
    private ActionBarMenuItem doneItem;
    private VideoPlayer videoPlayer;
    private TextureView textureView;
    private AspectRatioFrameLayout aspectRatioFrameLayout;
    private RoundFrameLayout mediaContainer;
    private SSHVideoCoverTimelinePlayView videoCoverTimelineView;
    private TextView chooseFromCameraRollButton;
    private BackupImageView previewImageView;
    /**
     * Holds the gallery entry while its image covers the video; a timeline move clears it back to
     * null.
     */
    private RGHMediaHelper.PhotoEntry currentSelectedCoverPhoto;
    /**
     * Length of the clip; the timeline code multiplies it by 1000 to get positions, while
     * preparePlayer seeks with it unscaled.
     */
    private long videoDuration;
    /**
     * Start and end of the trimmed range as fractions of videoDuration, so 0 and 1 cover the whole
     * clip.
     */
    private float videoCutStart = 0.0f;
    private float videoCutEnd = 1.0f;
    /**
     * Updated from the surface callbacks whenever the texture is created or resized.
     */
    private int textureViewWidth;
    private int textureViewHeight;
    /**
     * Chosen cover position, in videoDuration units times 1000; the player receives it divided by
     * 1000.
     */
    private long seekTo;
    private RGHMediaHelper.PhotoEntry currentMedia;
    private PostFileObject currentFile;
    /**
     * True only when built from a PostFileObject; in that mode currentMedia stays null, so any
     * code that reads currentMedia must check this flag first.
     */
    private boolean isEditPost;

    /**
     * New-post mode: processDone writes the cover back into this entry.
     */
    public RubinoCreateCoverFragment(RGHMediaHelper.PhotoEntry photoEntry) {
        super();
        currentMedia = photoEntry;
    }

    /**
     * Edit mode: processDone only closes the fragment and writes nothing back.
     */
    public RubinoCreateCoverFragment(PostFileObject file) {
        super();
        currentFile = file;
        isEditPost = true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setTitle(LocaleController.getString(R.string.rubinoEditCover));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button and 1 is the done item added just below.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    processDone();
                }
            }
        });

        doneItem = actionBar.createMenu().addItemWithWidth(1, R.drawable.ic_done, AndroidUtilities.dp(56), LocaleController.getString("Done", R.string.Done));

        containerView = new FrameLayout(context);
        containerView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        // Sizes the box from the parent width. Example: width 360 gives height 640. If the screen
        // is 1280 tall, the cap is 512, so the box becomes 288 by 512.
        mediaContainer = new RoundFrameLayout(context, AndroidUtilities.dp(16)) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // 9:16 box, capped at 40% of the screen height
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = (int) (width / 0.5625f);
                int maxHeight = (int) (0.4 * AndroidUtilities.getScreenHeight());
                if (height > maxHeight) {
                    width = (int) (maxHeight * 0.5625f);
                    height = maxHeight;
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        // Clipping to the outline rounds the corners of both the video and the preview image drawn
        // inside the box.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(16));
                }
            });
            mediaContainer.setClipToOutline(true);
        }
        mediaContainer.setBackgroundColor(Theme.getColor(Theme.key_rubinoWindowBackgroundBlack));
        // Must run before prepareVideoCoverTimeLine, which reads textureView and the duration and
        // cut values that preparePlayer sets from here.
        createTextureView(context);
        prepareVideoCoverTimeLine();

        containerView.addView(mediaContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 64f, 150, 64f, 0));
        fragmentView = containerView;
        return fragmentView;
    }

    /**
     * Takes the cover from whichever view is showing. The layout rules make only one of the
     * preview image and the texture visible at a time.
     */
    private void processDone() {
        if (!isEditPost) {
            // A visible preview means a gallery image was picked, so its decoded bitmap is used as
            // is; otherwise the current video frame is grabbed from the texture.
            if (previewImageView.getVisibility() == View.VISIBLE) {
                currentMedia.coverBitmap = previewImageView.getImageReceiver().getBitmap();
            } else {
                Bitmap bitmap = textureView.getBitmap();
                if (bitmap != null) {
                    // Reel frames are cropped or padded to the reel shape before being stored; a
                    // null grab leaves any earlier coverBitmap in place.
                    currentMedia.coverBitmap = currentMedia.isReel ? MediaController.getInstance().cropOrPadToReel(bitmap) : bitmap;
                }
            }
            // The reel branch also stores the thumbnail as the cover photo and sets coverEdited;
            // the other branch only makes the thumbnail.
            if (currentMedia.coverBitmap != null) {
                if (currentMedia.isReel){
                    int w = currentMedia.editedInfo.resultWidth;
                    int h = (int) (w* 16f/9);
                    // Scales so the shorter side becomes 150. For a reel the height is taken as w
                    // * 16/9: w 1080 gives h 1920 and scale about 0.139. The thumbnail size still
                    // comes from resultWidth and resultHeight.
                    float scale = 150f / Math.min(w, h);
                    currentMedia.thumbBitmap = ImageLoader.generateThumbnail(currentMedia.coverBitmap, 1, 0, 0, (int) (currentMedia.editedInfo.resultWidth * scale), (int) (currentMedia.editedInfo.resultHeight * scale));
                    currentMedia.editedInfo.coverPhotoBitmap = currentMedia.thumbBitmap;
                    currentMedia.coverEdited = true;
                }else {
                    // Scales the shorter side to 150. Example: 1080 by 1350 gives a scale of about
                    // 0.139 and a thumbnail of about 150 by 187.
                    float scale = 150f / Math.min(currentMedia.editedInfo.resultWidth, currentMedia.editedInfo.resultHeight);
                    currentMedia.thumbBitmap = ImageLoader.generateThumbnail(currentMedia.coverBitmap, 1, 0, 0, (int) (currentMedia.editedInfo.resultWidth * scale), (int) (currentMedia.editedInfo.resultHeight * scale));
                }
            }
        }
        // Closes the fragment in both modes, even when no bitmap could be taken.
        finishFragment();
    }

    /**
     * Builds the info text, timeline, divider and gallery button only once, guarded by the null
     * check; the start position below is recomputed on every call.
     */
    private void prepareVideoCoverTimeLine() {
        if (videoCoverTimelineView == null) {
            TextView info = ViewHelper.createTextViewGrayRubino(getContext(), 14, false);
            info.setText(LocaleController.getString("RubinoSelectCoverInfo", R.string.RubinoSelectCoverInfo));
            info.setGravity(Gravity.CENTER);
            containerView.addView(info, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 32, 110, 32, 0));

            videoCoverTimelineView = new SSHVideoCoverTimelinePlayView(getParentActivity());
            videoCoverTimelineView.setDelegate(new SSHVideoCoverTimelinePlayView.VideoCoverTimelineViewDelegate() {

                @Override
                public void onProgressChanged(float progress) {
                    seekTo(progress);
                }

                @Override
                public void didStartDragging() {

                }

                @Override
                public void didStopDragging() {

                }

                private void seekTo(float progress) {
                    // Maps progress into the trimmed range, with progress cut down to hundredths.
                    // Example: duration 10, cut 0.2 to 0.8 gives 2000 to 8000, and progress 0.5
                    // gives seekTo 5000.
                    long videoCutStartMs = (int) (videoDuration * videoCutStart * 1000);
                    long videoCutEndMs = (int) (videoDuration * videoCutEnd * 1000);
                    seekTo = videoCutStartMs + (long) (((float) (videoCutEndMs - videoCutStartMs) * ((float) ((int) (progress * 100)) / 100f)));
                    // Only new posts keep the chosen time, so the position comes back if the
                    // screen is opened again.
                    if (!isEditPost) {
                        currentMedia.editedInfo.coverPhotoTime = seekTo;
                    }
                    // Scrubbing drops any gallery image and shows the live video again, but only
                    // when the media is a video.
                    if (previewImageView != null && textureView != null && (isEditPost && currentFile.isVideo() || currentMedia != null && currentMedia.isVideo)) {
                        previewImageView.setVisibility(View.GONE);
                        previewImageView.clearImage();
                        currentSelectedCoverPhoto = null;
                        textureView.setVisibility(View.VISIBLE);
                    }
                    if (videoPlayer != null) {
                        videoPlayer.seekTo(seekTo / 1000);
                    }
                }
            });
            videoCoverTimelineView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

            containerView.addView(videoCoverTimelineView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 16));

            View bottomLine = new View(getContext());
            bottomLine.setBackgroundColor(Theme.getColor(Theme.key_divider));
            containerView.addView(bottomLine, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.BOTTOM, 0f, 0, 0, 32));

            chooseFromCameraRollButton = new TextView(getContext());
            chooseFromCameraRollButton.setText(LocaleController.getString("AddFromCameraRoll", R.string.AddFromCameraRoll));
            chooseFromCameraRollButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_chats_actionBackground)));
            chooseFromCameraRollButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12));
            chooseFromCameraRollButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            chooseFromCameraRollButton.setGravity(Gravity.CENTER);
            chooseFromCameraRollButton.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            chooseFromCameraRollButton.setTextColor(Color.WHITE);
            // Opens the gallery picker (mode 1). The picked image is shown over the video, and the
            // texture is hidden so processDone takes the image instead.
            chooseFromCameraRollButton.setOnClickListener(v -> {
                NewAddPostActivity activity = new NewAddPostActivity(1);
                activity.setGalleryPickerDelegate(photoEntry -> {
                    if (previewImageView != null && textureView != null && (isEditPost && currentFile.isVideo() || currentMedia != null && currentMedia.isVideo)) {
                        previewImageView.setImage(photoEntry.path, null, null);
                        previewImageView.setVisibility(View.VISIBLE);
                        textureView.setVisibility(View.INVISIBLE);
                        currentSelectedCoverPhoto = photoEntry;
                    }
                });
                presentFragment(activity);
            });
            containerView.addView(chooseFromCameraRollButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 16, 8, 16, 16f));
        }

        // Starting position is the cut start, or 0 when editing, or the saved cover time when one
        // is nonzero. Example: range 2000 to 8000 with a saved 5000 puts the timeline at 0.5.
        long videoCutStartMs = (long) (videoDuration * videoCutStart * 1000);
        long videoCutEndMs = (long) (videoDuration * videoCutEnd * 1000);
        seekTo = videoCutStartMs;
        if (isEditPost) {
            seekTo = 0;
        } else if (currentMedia.editedInfo.coverPhotoTime != 0) {
            seekTo = currentMedia.editedInfo.coverPhotoTime;
        }
        float timeLinePository = (float) (seekTo - videoCutStartMs) / (float) (videoCutEndMs - videoCutStartMs);
        if (!isEditPost) {
            // Only new posts give the timeline a local path; in edit mode it gets no path here.
            videoCoverTimelineView.setVideoPath(textureView, currentMedia.path, 0.5f, 0.5f, timeLinePository, videoCutStart, videoCutEnd);
        }

        videoCoverTimelineView.setVisibility(View.VISIBLE);
        chooseFromCameraRollButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early if a texture already exists; after releasePlayer clears it, a call would build
     * a new one.
     */
    private void createTextureView(Context context) {
        if (textureView != null) {
            return;
        }
        if (aspectRatioFrameLayout == null) {
            aspectRatioFrameLayout = new AspectRatioFrameLayout(context);
            aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            // Index 0 places the video layer under the preview image that is added next, so a
            // picked image covers the frame.
            mediaContainer.addView(aspectRatioFrameLayout, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

            previewImageView = new BackupImageView(context);
            mediaContainer.addView(previewImageView, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));
        }
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                textureViewWidth = width;
                textureViewHeight = height;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                textureViewWidth = width;
                textureViewHeight = height;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Pivot at the top-left corner, so any scaling grows from there.
        textureView.setPivotX(0);
        textureView.setPivotY(0);
        textureView.setOpaque(false);
        aspectRatioFrameLayout.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));

        // In edit mode a player is made only for a video with a remote URL; otherwise the box
        // stays empty.
        if (isEditPost) {
            if (currentFile.isVideo() && currentFile.getVideo_file() != null && currentFile.getVideo_file().getVideo_url() != null) {
                preparePlayer(Uri.parse(currentFile.getVideo_file().getVideo_url()));
            }
        } else {
            preparePlayer(Uri.fromFile(new File(currentMedia.path)));
        }
    }

    /**
     * Sets duration and cut range from the post data, then creates the player once, starts loading
     * the URI and binds it to the texture.
     */
    private void preparePlayer(Uri uri) {
        if (isEditPost) {
            videoDuration = 0;
            // A missing duration leaves it at 0, and editing always uses the whole clip.
            if (currentFile.getVideo_file() != null && currentFile.getVideo_file().getDuration() != null) {
                videoDuration = currentFile.getVideo_file().getDuration().intValue();
            }
            videoCutEnd = 1.0f;
            videoCutStart = 0.0f;
        } else if (currentMedia != null) {
            // For new posts, an editedInfo.end of 0 means not trimmed, so the full range is kept
            // with start left at its default of 0.
            if (currentMedia.duration != 0) {
                videoDuration = currentMedia.duration;
                if (currentMedia.editedInfo.end != 0) {
                    videoCutStart = currentMedia.editedInfo.start;
                    videoCutEnd = currentMedia.editedInfo.end;
                } else {
                    videoCutEnd = 1.0f;
                }
            } else {
                // A zero duration still copies editedInfo.end as the cut end, but leaves the start
                // unchanged.
                videoDuration = currentMedia.duration;
                videoCutEnd = currentMedia.editedInfo.end;
            }
        }
        // Looping and paused, so seeking shows a still frame that can be read from the texture.
        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer();
            videoPlayer.setLooping(true);
            videoPlayer.setDelegate(new VideoPlayer.VideoPlayerDelegate() {
                @Override
                public void onError(VideoPlayer player, Exception e) {
                    if (videoPlayer != null) {
                        FileLog.e(e);
                    }
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    if (aspectRatioFrameLayout != null) {
                        // Width and height swap unless the rotation is 90 or 270. Example: 1920 by
                        // 1080 at rotation 0 becomes 1080 by 1920, giving an aspect ratio of about
                        // 1.78. A zero width gives 1.
                        if (unappliedRotationDegrees != 90 && unappliedRotationDegrees != 270) {
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        aspectRatioFrameLayout.setAspectRatio(width == 0 ? 1 : (height * pixelWidthHeightRatio) / width);
                    }
                }

                @Override
                public void onRenderedFirstFrame() {

                }

                @Override
                public boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }

                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {

                }
            });
        }
        videoPlayer.preparePlayer(uri, "other");
        // Opens on the start of the trimmed range, paused, before the texture is attached.
        videoPlayer.seekTo((long) (videoDuration * videoCutStart));
        videoPlayer.setPlayWhenReady(false);
        videoPlayer.setTextureView(textureView);
    }

    @Override
    public void onFragmentDestroy() {
        // Releases the player before the base class tears the fragment down.
        releasePlayer();
        super.onFragmentDestroy();
    }

    /**
     * Releases the player, then detaches the texture and its layout. Clearing each field lets
     * later null checks skip work that is already done.
     */
    private void releasePlayer() {
        try {
            if (videoPlayer != null) {
                videoPlayer.releasePlayer(true);
                videoPlayer = null;
            }

            if (aspectRatioFrameLayout != null) {
                if (textureView != null) {
                    aspectRatioFrameLayout.removeView(textureView);
                    textureView = null;
                }
                // The inner try lets the field still be cleared even if removing the layout from
                // the box throws.
                try {
                    mediaContainer.removeView(aspectRatioFrameLayout);
                } catch (Throwable e) {
                }
                aspectRatioFrameLayout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
