/*
 * Runs the reel editing screen. It plays a video, or a still photo first turned into a short
 * video, inside a rounded 9:16 frame, and lets the user trim it on a timeline, paint on it and
 * pick colour filters. It then hands a copy of the edited entry to RubinoPostCreateActivity. Media
 * setup runs on Rx background threads; the main thread then builds a VideoPlayer and a TextureView
 * whose SSHFilterGLThread renders each frame with the adjustment values this class supplies as its
 * FilterShadersDelegate. Normal, edit (timeline) and paint modes are switched by short animations
 * that share one animatorSet field, and no other mode switch starts while it is non-null. On Next,
 * filter, trim and crop state are written into currentMedia; videos then wait for a cover frame
 * from the GL thread, backed by a 500 ms watchdog, before the post screen opens.
 */
package ir.jallavan.rubinonew.ui;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.ServiceLocator;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.ColorUtils;

import app.rbmain.a.R;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ir.aaap.messengercore.DoneListener;
import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.components.SSHFilterGLThread;
import ir.jallavan.rghapp.components.SSHFilterShaders;
import ir.jallavan.rghapp.components.SSHLoadingDotsDrawable;
import ir.jallavan.rghapp.components.SSHPhotoEditColorView;
import ir.jallavan.rghapp.components.SSHPhotoEditTiltShiftView;
import ir.jallavan.rghapp.components.SSHPhotoEditView;
import ir.jallavan.rghapp.components.SSHPhotoFilterBlurControl;
import ir.jallavan.rghapp.components.SSHSeekBarView;
import ir.velsavan.iptv.fragment.rubino.newRubino.RubinoConstants;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.ui.view.RubinoPhotoPaintView;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.Rubino;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.FileLoader;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.ImageLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.messenger.SendMessagesHelper;
import org.melriria.messenger.SharedConfig;
import org.melriria.messenger.VideoEditedInfo;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.AlertDialog;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.Crop.CropView;
import org.melriria.ui.Components.CubicBezierInterpolator;
import org.melriria.ui.Components.KeyboardNotifier;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.PaintingOverlay;
import org.melriria.ui.Components.Point;
import org.melriria.ui.Components.RLottieDrawable;
import org.melriria.ui.Components.VideoPlayer;
import org.melriria.ui.Components.ViewHelper;
import org.melriria.ui.PhotoViewer;

/**
 * The FilterShadersDelegate getters near the end of the class turn the stored slider values into
 * the units the GL shaders read. The GL thread polls them on each render request, so a value
 * changes on screen only after a requestRender call.
 */
public class ReelEditFragment extends RubinoBaseFragment implements SSHFilterShaders.FilterShadersDelegate {
    /**
     * Chooses what the shared seek bar edits. 102 sends its value to the selected filter's
     * strength, 105 to the selected photo-edit item and 106 to lux. The starting value -1 matches
     * none of these cases, so slider moves do nothing until a mode is set.
     */
    private int editMode = -1;
    private int lastEditMode = -1;

    /**
     * Shows the saved drawing and its entities over the media while paint mode is off. Paint-mode
     * transitions hide its bitmap or entities while the live paint view is on screen and show them
     * again on exit.
     */
    private PaintingOverlay paintingOverlay;
    /**
     * Holds the paint file paths, entity copies and animation length written by
     * applyCurrentEditMode. Its cropped fields are mirrored onto currentMedia when a crop is
     * active.
     */
    private PhotoViewer.EditState editState = new PhotoViewer.EditState();
    /**
     * Starts true and is not changed here, so applyCurrentEditMode always builds its thumbnail
     * from a frame of the media file.
     */
    private boolean isCurrentVideo = true;

    /**
     * Commits a paint session. It saves the drawing as PNG, records stickers, entities and
     * animation length on the entry and refreshes the overlay. It then writes a paint layer
     * matched to the crop aspect and a 512-pixel preview with the drawing on top. It is called
     * from the paint view's Done listener before paint mode is left, so photoPaintView must still
     * exist; with paint mode off it returns without touching the entry.
     */
    private void applyCurrentEditMode() {
        // One-slot out parameter. getBitmap returns the visible drawing and may also place a
        // full-size rendering here, which later replaces the returned bitmap for the composed
        // layer.
        Bitmap[] result = new Bitmap[1];
        ArrayList<VideoEditedInfo.MediaEntity> entities = null;
        List<TLRPC.InputDocument> masks = null;
        Bitmap paintBitmap = null;
        if (paintMode) {
            entities = new ArrayList<>();
            photoPaintView.hasChanges();
            masks = photoPaintView.getMasks();
            paintBitmap = photoPaintView.getBitmap(entities, result);
            photoPaintView.onCleanupEntities();
        }
        // No bitmap means nothing was drawn or paint mode is off. The method then leaves every
        // path and thumbnail on the entry as it was.
        if (!(paintBitmap != null)) {
            return;
        }
        RGHMediaHelper.PhotoEntry media = currentMedia;

        if (paintMode) {
            // Old paint files are deleted before new ones are written. The full-size file is
            // deleted separately only when it has its own path, because the two fields can point
            // at one shared file.
            if (media.paintPath != null) {
                new File(media.paintPath).delete();
                if (!media.paintPath.equals(media.fullPaintPath)) {
                    new File(media.fullPaintPath).delete();
                }
            }
            // Saves the drawing as PNG, bounded on both sides by the app's photo size. The
            // FileLoader attach path of the returned size becomes the entry's paintPath and the
            // edit state's paintPath.
            TLRPC.PhotoSize size = 
            ImageLoader.scaleAndSaveImage(paintBitmap, Bitmap.CompressFormat.PNG,
                                            AndroidUtilities.getPhotoSize(),
                                            AndroidUtilities.getPhotoSize(), 87, false, 101, 101);
            // The masks are copied into a new list, so later changes to the paint view's list do
            // not reach the entry. A null mask list clears the stickers.
            media.stickers = masks != null ? new ArrayList<>(masks) : null;
            media.paintPath = editState.paintPath = FileLoader.getInstance(currentAccount).getPathToAttach(size, true).toString();
            // An empty entity list is stored as null, so later code sees null rather than an empty
            // list when nothing was placed. The overlay gets the same value at once.
            mediaEntities = entities != null && !entities.isEmpty() ? entities : null;
            paintingOverlay.setEntities(mediaEntities, true, true, true);
            editState.averageDuration = photoPaintView.getLcm();
            media.averageDuration = editState.averageDuration;
            // A second full-size PNG is written only when the entry already has media entities and
            // getBitmap supplied a full bitmap. Otherwise fullPaintPath reuses the paintPath file,
            // which is why the delete step above compares the two paths before removing both.
            if (media.mediaEntities != null && result[0] != null) {
                TLRPC.PhotoSize fullSize =
                        ImageLoader.scaleAndSaveImage(result[0],
                                                        Bitmap.CompressFormat.PNG,
                                                        AndroidUtilities.getPhotoSize(),
                                                        AndroidUtilities.getPhotoSize(), 87, false, 101, 101);
                media.fullPaintPath = FileLoader.getInstance(currentAccount).getPathToAttach(fullSize, true).toString();
            } else {
                media.fullPaintPath = media.paintPath;
            }
            paintingOverlay.setBitmap(paintBitmap);

            // With an initialised crop, a copy of the paint file and deep copies of the edit
            // state's entities become the cropped variants. Any earlier cropped paint file is
            // deleted first, and the results are mirrored onto currentMedia.
            if (media.cropState != null && media.cropState.initied) {
                String originalPaintPath = CropView.getCopy(editState.paintPath);
                if (editState.croppedPaintPath != null) {
                    new File(editState.croppedPaintPath).delete();
                    editState.croppedPaintPath = null;
                }
                editState.croppedPaintPath = originalPaintPath;
                if (editState.mediaEntities != null && !editState.mediaEntities.isEmpty()) {
                    editState.croppedMediaEntities = new ArrayList<>(editState.mediaEntities.size());
                    for (int a = 0, N = editState.mediaEntities.size(); a < N; a++) {
                        editState.croppedMediaEntities.add(editState.mediaEntities.get(a).copy());
                    }
                } else {
                    editState.croppedMediaEntities = null;
                }
                Bitmap scaledBitmap = Bitmap.createBitmap((int) media.cropState.width, (int) media.cropState.height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaledBitmap);

                scaledBitmap.recycle();

                currentMedia.croppedPaintPath = editState.croppedPaintPath;
                currentMedia.croppedMediaEntities = editState.croppedMediaEntities;
            }
        }

        if (result[0] != null) {
            paintBitmap = result[0];
        }

        Bitmap thumbBitmap = null;
        boolean hasVideoBitmap = false;
        // For video entries the thumbnail is taken from the media file itself. The requested time
        // is the duration multiplied by zero, so it is always the frame at time zero.
        if (isCurrentVideo) {
            thumbBitmap = SendMessagesHelper.createVideoThumbnailAtTime(media.path, videoPlayer.getDuration() * 0L * 1000L);
            hasVideoBitmap = true;
        }

        // The aspect is height over width of the crop transform; a 1080x1920 transform gives
        // 1.778. The thumbnail is generated at exactly the transform size.
        MediaController.CropState cropState = currentMedia.editedInfo.cropState;
        int transformWidth = cropState.transformWidth;
        int transformHeight = cropState.transformHeight;
        float aspectRatio = ((float) transformHeight) / ((float) transformWidth);
        thumbBitmap = ImageLoader.generateThumbnail(thumbBitmap, 1f, 0, 0, transformWidth, transformHeight);

        // Keeps the drawing's width and derives its height from the crop aspect: a 720-pixel-wide
        // drawing with aspect 1.778 becomes 720x1280. The layer and the thumbnail then share one
        // aspect when mergeImages stretches both over the same bounds.
        Bitmap targetPaintBitmap = Bitmap.createScaledBitmap(paintBitmap, paintBitmap.getWidth(), (int) (((float) paintBitmap.getWidth()) * aspectRatio), true);
        // The resized layer is written as PNG to a cache path, and that path replaces
        // editedInfo.paintPath, which is what the post flow later reads.
        media.editedInfo.paintPath = getTempFileAbsolutePath();
        writeBitmap(targetPaintBitmap, media.editedInfo.paintPath);
        media.thumbPath = getTempFileAbsolutePath();
        // The thumbnail goes underneath and the paint layer on top. The result is saved with its
        // longer side at most 512 pixels under thumbPath.
        mergeImages(media.thumbPath, null, thumbBitmap, targetPaintBitmap, 512f,false);

        // Only a bitmap this method decoded from the video file is recycled; bitmaps owned by the
        // paint view or overlay are left alone.
        if (hasVideoBitmap && thumbBitmap != null) {
            thumbBitmap.recycle();
        }
    }
    /**
     * Writes the bitmap as PNG and returns true only after compress and flush both finished. An
     * IOException from opening, writing or closing is swallowed and reported as false. Any other
     * error closes the stream, attaches a close failure as suppressed, and is rethrown to the
     * caller.
     */
    private boolean writeBitmap(Bitmap bitmap, String path) {
        boolean flag = false;
        try {
            FileOutputStream stream = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                flag = true;
            } catch (Throwable th) {
                try {
                    stream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            stream.close();
            return flag;
        } catch (IOException ignored) {
        }
        return flag;
    }


    /**
     * Builds a name ending in _temp.jpg in the media cache directory from
     * SharedConfig.getLastLocalId(). The extension stays the same even when the caller writes PNG
     * data to the file.
     */
    private String getTempFileAbsolutePath() {
        return new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), SharedConfig.getLastLocalId() + "_temp.jpg").getAbsolutePath();
    }


    /**
     * Draws two bitmaps stretched over one canvas and saves the result as JPEG at newImagePath,
     * scaled so the longer side is at most maxSize. When bitmap is null the background is decoded
     * from imagePath. Every failure, such as an unreadable path where decodeFile returns null, is
     * only logged, and no output file is then promised.
     */
    private void mergeImages(String newImagePath, String imagePath, Bitmap bitmap, Bitmap bitmap2, float maxSize, boolean rotate) {
        int width, height;
        float scaleFactor;
        boolean needRecycle;
        try {
            needRecycle = false;
            Bitmap backgroundBitmap;
            // A decoded background belongs to this method and is recycled at the end. A passed-in
            // bitmap belongs to the caller and is not recycled here.
            if (bitmap == null) {
                backgroundBitmap = BitmapFactory.decodeFile(imagePath);
                needRecycle = true;
            } else {
                backgroundBitmap = bitmap;
            }
            width = backgroundBitmap.getWidth();
            height = backgroundBitmap.getHeight();
            // Example: a 1080x1920 background with maxSize 512 gives factor 1920/512 = 3.75, so
            // the canvas is 288x512. Images already within maxSize keep their size.
            scaleFactor = (float) Math.max(width, height);
            if (scaleFactor > maxSize) {
                float scaleFactor2 = scaleFactor / maxSize;
                width /= scaleFactor2;
                height /= scaleFactor2;
            }
            Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            Rect bounds = new Rect(0, 0, width, height);
            // rotate only picks the layer order: when true the second bitmap is drawn underneath,
            // otherwise on top. Both fill the full bounds, so inputs with a different aspect are
            // stretched to fit.
            if (rotate) {
                canvas.drawBitmap(bitmap2, (Rect)null, bounds, bitmapPaint);
                canvas.drawBitmap(backgroundBitmap, (Rect)null, bounds, bitmapPaint);
            } else {
                canvas.drawBitmap(backgroundBitmap, (Rect)null, bounds, bitmapPaint);
                canvas.drawBitmap(bitmap2, (Rect)null, bounds, bitmapPaint);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(new File(newImagePath));
            // Output is always JPEG. Quality is 83 when maxSize is exactly 512, as in the
            // thumbnail call, and 87 for any other size.
            resultBitmap.compress(getCompressFormat(), maxSize == 512f ? 83 : 87, fileOutputStream);
            try {
                fileOutputStream.close();
            } catch (Exception error) {
                FileLog.e(error);
            }
            if (needRecycle) {
                backgroundBitmap.recycle();
            }
            resultBitmap.recycle();
        } catch (Throwable error) {
            FileLog.e(error);
        }
    }

    private Bitmap.CompressFormat getCompressFormat() {
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Play/pause toggle used by a tap on the media and by the play button. Before resuming it
     * rewinds to the left trim handle when progress is within 0.01 of the right handle (for
     * example 0.695 against 0.70) or the player's position equals its duration. Playback then
     * restarts at the trimmed start instead of stopping at once.
     */
    private void toggleVideoPlayer() {
        if (videoPlayer == null) {
            return;
        }
        if (isPlaying) {
            pauseVideo();
        } else {
            if (videoTimelineView != null && Math.abs(videoTimelineView.getProgress() - videoTimelineView.getRightProgress()) < 0.01f) {
                seekPlayerTo((long) (videoTimelineView.getLeftProgress() * videoPlayer.getDuration()));
            } else if (videoPlayer != null && videoPlayer.getCurrentPosition() == videoPlayer.getDuration()) {
                seekPlayerTo((long) (videoTimelineView.getLeftProgress() * videoPlayer.getDuration()));
            }
            playVideo();
        }
        containerView.invalidate();
    }

    /**
     * Set and cleared only in updatePlayerState from the player's reported state. It starts and
     * stops the progress loop and chooses the play/pause icon.
     */
    private boolean isPlaying;
    private FrameLayout mainLayoutContainer;
    private void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    private void playVideo() {
        if (videoPlayer != null) {
            videoPlayer.play();
        }
    }

    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    private ImageView closeImageView;

    /**
     * Called on the main thread once background media setup has finished. The player is created
     * first, so the GL thread's surface callback in createTextureView has a player to hand its
     * surface to.
     */
    private void initViews(Context context) {
        preparePlayer(Uri.fromFile(new File(currentMedia.path)), true);
        createTextureView(context);
    }
    private TextureView textureView;
    private BackupImageView previewImageView;

    /**
     * The position uses the same units as the player's duration, since callers multiply a 0-1
     * progress by getDuration(). The time label is refreshed right away instead of waiting for the
     * progress loop.
     */
    private void seekPlayerTo(long position) {
        if (videoPlayer != null) {
            videoPlayer.seekTo(position);
        }
        if (videoInfoView != null) {
            videoInfoView.updateCurrentTime();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            loading.stop();
            videoPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer == null && currentMedia != null && currentMedia.isVideo) {
            preparePlayer(Uri.fromFile(new File(currentMedia.path)), true);
        }
        if (currentMedia != null && currentMedia.bitmap != null) {
            if (textureView != null && eglThread == null) {
                textureView = null;
            }
            createTextureView(getParentActivity());
        }
        switchToPaintMode(false);
        if (eglThread != null) {
            eglThread.requestRender(true, true, false);
        }
        if (photoPaintView != null) {
            photoPaintView.onResume();
        }
    }

    @Override
    public void onFragmentDestroy() {
        destroy(false);
        super.onFragmentDestroy();
        if (photoPaintView != null) {
            photoPaintView.shutdown();
            photoPaintView = null;
        }
    }

    /**
     * Blur settings copied back into the live blur fields when back is pressed while the
     * tilt-shift panel is open.
     */
    private float lastBlurAngle, lastBlurExcludeSize, lastBlurExcludeBlurSize;

    private Point lastBlurExcludePoint;
    private int lastBlurType;
    private SSHPhotoEditTiltShiftView tiltShiftView;
    private SSHPhotoFilterBlurControl blurControl;
    private SSHPhotoEditView.EditListItem selectedPhotoEditItem;
    /**
     * Back closes the innermost open layer first: tilt-shift panel, colour panel, seek bar, edit
     * mode, paint mode, and only then the discard prompt. Each branch returns false except the
     * debug shortcut.
     */
    @Override
    public boolean onBackPressed() {
        if (tiltShiftView != null && tiltShiftView.getVisibility() == View.VISIBLE) {
            // The blur control uses its own type values: stored blur type 2 becomes control type 0
            // and any other value becomes 1.
            int selectedType = lastBlurType;

            blurType = lastBlurType;
            blurExcludeSize = this.lastBlurExcludeSize;
            blurExcludePoint = this.lastBlurExcludePoint;
            blurExcludeBlurSize = this.lastBlurExcludeBlurSize;
            blurAngle = this.lastBlurAngle;

            blurControl.centerPoint = blurExcludePoint;
            blurControl.falloff = this.blurExcludeBlurSize;
            blurControl.size = blurExcludeSize;
            blurControl.angle = blurAngle;
            blurControl.setType(selectedType == 2 ? 0 : 1, false);

            whiteSurfaceAlphaSize = 0.0f;
            if (eglThread != null) eglThread.requestRender(false);
            tiltShiftView.setSelectedPosition(blurType);
            photoEditView.setVisibility(View.VISIBLE);
            tiltShiftView.setVisibility(View.GONE);
            blurControl.setVisibility(View.GONE);
            // The edit item stays marked as selected only while a blur type other than 0 is in
            // force.
            selectedPhotoEditItem.selected = blurType != 0;
            photoEditView.updateSelectedFilter(selectedPhotoEditItem.id);
        } else if (colorView != null && colorView.getVisibility() == View.VISIBLE) {
            // Restores the tint colours and intensities saved when the colour panel opened. The
            // item stays marked only while the shadow or highlight tint colour is non-zero.
            tintShadowsColor = lastTintShadowsColor;
            tintShadowsIntensity = lastTintShadowsIntensity;
            tintHighlightsColor = lastTintHighlightsColor;
            tintHighlightsIntensity = lastTintHighlightsIntensity;
            if (eglThread != null) eglThread.requestRender(true);
            photoEditView.setVisibility(View.VISIBLE);
            colorView.setVisibility(View.GONE);
            colorView.setSelectedColor(0, tintShadowsColor, tintHighlightsColor);
            selectedPhotoEditItem.selected = !(tintShadowsColor == 0 && tintHighlightsColor == 0);
            photoEditView.updateSelectedFilter(selectedPhotoEditItem.id);
        } else if (seekBarView != null && seekBarView.getVisibility() == View.VISIBLE) {
            seekBarView.setVisibility(View.GONE);
        } else if (isEditMode) {
            toggleEditMode();
        } else if (paintMode) {
            switchToPaintMode(false);
        } else {
            // When MyLog.isDebugAble is set, back returns true at once and no discard prompt is
            // shown.
            if (MyLog.isDebugAble) return true;

            showDiscardDialog();
        }
        return false;
    }

    /**
     * Builds a bottom sheet with a title and description row, a divider, a red start-over item
     * that finishes this fragment and a keep-editing item that only dismisses the sheet. The list
     * is passed in empty and filled after the sheet exists, so notifyDataSetChanged must run
     * before the sheet is shown on the activity's last fragment.
     */
    private void showDiscardDialog() {
        ArrayList<Rubino.AlertItem> alertItems = new ArrayList<>();
        RubinoBottomUpAlert bottomSheet = RubinoBottomUpAlert.createRubinoDialogItems(
                ApplicationLoader.applicationActivity.getLastFragment(),
                null,
                alertItems,
                true);
        alertItems.add(new Rubino.AlertTextValueItem(
                LocaleController.getString(R.string.start_over),
                LocaleController.getString(R.string.rubino_loose_data),
                false));
        alertItems.add(new Rubino.DividerItem());
        Rubino.AlertItem discardItem = new Rubino.AlertItem(LocaleController.getString(R.string.start_over), 0, Theme.getColor(Theme.key_color_red),
                view -> {
                    finishFragment();
                }
        );
        Rubino.AlertItem keepItem = new Rubino.AlertItem(LocaleController.getString(R.string.keep_editting), 0,
                view -> {
                    if (bottomSheet != null) {
                        bottomSheet.dismiss();
                    }
                }
        );
        alertItems.add(discardItem);
        alertItems.add(keepItem);

        if (ApplicationLoader.applicationActivity != null) {
            bottomSheet.listAdapter.notifyDataSetChanged();

            ApplicationLoader.applicationActivity.getLastFragment().showDialog(bottomSheet);
        }
    }

    /**
     * The pending finish watchdog is cancelled first so it cannot fire after teardown. With
     * forceDestroy the decoded photo is recycled and the entry is reset through resetForAddPost.
     * After dispose, RxJava disposes anything later added to compositeDisposable at once, so no
     * new background work can start afterwards.
     */
    public void destroy(boolean forceDestroy) {
        AndroidUtilities.cancelRunOnUIThread(finishVideoEditingWatchdog);
        releasePlayer();
        if (forceDestroy) {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
            currentMedia.resetForAddPost();
        }
        compositeDisposable.dispose();
    }

    /**
     * Stops only the GL render thread and clears the field; the player and views are released in
     * releasePlayer.
     */
    public void shutdown() {
        if (eglThread != null) {
            eglThread.shutdown();
            eglThread = null;
        }
    }

    /**
     * The GL thread is shut down before its texture view is removed, and the aspect frame is then
     * removed and cleared. The next createTextureView therefore builds a new frame, while
     * createButtonsView returns early because the close button still exists. Errors from view
     * removal are ignored, and a keep-screen-on flag set during playback is cleared.
     */
    private void releasePlayer() {
        try {
            if (videoPlayer != null) {
                videoPlayer.releasePlayer(true);
                videoPlayer = null;
            }
            if (aspectRatioFrameLayout != null) {
                if (textureView != null) {
                    shutdown();
                    aspectRatioFrameLayout.removeView(textureView);
                    textureView = null;
                }
                try {
                    mediaContainer.removeView(aspectRatioFrameLayout);
                } catch (Throwable e) {
                }
                aspectRatioFrameLayout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (keepScreenOnFlagSet) {
            try {
                getParentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOnFlagSet = false;
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    /**
     * The order matters: filter values, trim data and the crop/result size are written into
     * currentMedia before send reads them. A progress dialog stays up until a finish step hides
     * it.
     */
    private void done() {
        if (currentMedia == null) return;

        getSavedFilterState();
        getCurrentVideoEditedInfo();
        getSavedCropState();

        needShowProgress();

        send();
    }

    /**
     * Copies every live adjustment value into currentMedia.savedFilterState. The constructor reads
     * the same fields, so reopening the editor on this entry restores them.
     */
    public void getSavedFilterState() {
        RGHMediaHelper.SavedFilterState savedFilterState = currentMedia.savedFilterState;
        savedFilterState.luxValue = luxValue;
        savedFilterState.brightnessValue = brightnessValue;
        savedFilterState.contrastValue = contrastValue;
        savedFilterState.warmthValue = warmthValue;
        savedFilterState.saturationValue = saturationValue;
        savedFilterState.fadeValue = fadeValue;
        savedFilterState.tintShadowsColor = tintShadowsColor;
        savedFilterState.tintShadowsIntensity = tintShadowsIntensity;
        savedFilterState.tintHighlightsColor = tintHighlightsColor;
        savedFilterState.tintHighlightsIntensity = tintHighlightsIntensity;
        savedFilterState.highlightsValue = highlightsValue;
        savedFilterState.shadowsValue = shadowsValue;
        savedFilterState.vignetteValue = vignetteValue;
        savedFilterState.blurType = blurType;
        savedFilterState.sharpenValue = sharpenValue;
        savedFilterState.blurExcludeSize = blurExcludeSize;
        savedFilterState.blurExcludePoint = blurExcludePoint;
        savedFilterState.blurExcludeBlurSize = blurExcludeBlurSize;
        savedFilterState.blurAngle = blurAngle;
        savedFilterState.filterId = this.filterIdValue;
        savedFilterState.filterSize = filterSizeValue;
    }

    /**
     * Resets the add-post crop area to the whole media and sets the result size to the media size.
     * That size is then replaced by the two values MediaController.fixVideoWidthHeight returns for
     * it. The crop state stored on the entry gets the full area's width and height.
     */
    public void getSavedCropState() {
        MediaController.getInstance().setAddPostCropArea(0, 0, currentMedia.width, currentMedia.height);
        new RectF().set(MediaController.getInstance().getAddPostCropArea());

        currentMedia.editedInfo.resultWidth = currentMedia.width;
        currentMedia.editedInfo.resultHeight = currentMedia.height;

        int[] dims = MediaController.fixVideoWidthHeight(currentMedia.editedInfo.resultWidth, currentMedia.editedInfo.resultHeight);
        currentMedia.editedInfo.resultWidth = dims[0];
        currentMedia.editedInfo.resultHeight = dims[1];

        MediaController.setSavedCropStateOnPhotoEntry(
                currentMedia,
                1, 1, 1,
                MediaController.getInstance().getAddPostCropArea().width(),
                MediaController.getInstance().getAddPostCropArea().height());
    }

    /**
     * Writes trim, size, frame rate, bitrate and mute data into editedInfo; photos that were never
     * converted skip all of it. Example with a 30000 ms video trimmed from 0.2 to 0.7: startTime
     * 6,000,000, endTime 21,000,000 and originalDuration 30,000,000, which is milliseconds times
     * 1000.
     */
    private void getCurrentVideoEditedInfo() {
        if (currentMedia.isVideo) {

            currentMedia.editedInfo.cropState.translateX = translateX;
            currentMedia.editedInfo.cropState.translateY = translateY;
            currentMedia.editedInfo.swipeX = videoTimeLineSwipeX;

            currentMedia.editedInfo.startTime = (long) (videoCutStart * videoDuration * 1000);
            currentMedia.editedInfo.endTime = (long) (videoCutEnd * videoDuration * 1000);

            currentMedia.editedInfo.rotationValue = 0;
            currentMedia.editedInfo.originalWidth = originalWidth;
            currentMedia.editedInfo.originalHeight = originalHeight;

            currentMedia.editedInfo.originalPath = currentMedia.path;

            // Estimated size scales the file size by the kept share of the duration. In the
            // example the kept part is 15000 of 30000 ms, giving half the file size, and
            // estimatedDuration is 15,000,000.
            currentMedia.editedInfo.estimatedSize = (long) (currentMedia.size * (Math.ceil((videoCutEnd - videoCutStart) * videoDuration) / (double) videoDuration));
            currentMedia.editedInfo.estimatedDuration = (long) (Math.ceil((videoCutEnd - videoCutStart) * videoDuration) * 1000);

            currentMedia.editedInfo.start = videoCutStart;
            currentMedia.editedInfo.end = videoCutEnd;

            currentMedia.editedInfo.framerate = videoFramerate;
            currentMedia.editedInfo.originalDuration = (long) (videoDuration * 1000);

            // The bitrate is recomputed from the original and result dimensions only when it is
            // non-zero; a zero bitrate stays zero. A muted video stores -1 instead.
            if (bitrate != 0) {
                bitrate = MediaController.makeVideoBitrate2(originalHeight, originalWidth, originalBitrate, resultHeight, resultWidth);
            }

            currentMedia.editedInfo.bitrate = muteVideo ? -1 : bitrate;
            currentMedia.editedInfo.muted = muteVideo;
        }
    }

    /**
     * Videos first wait for a cover frame through requestFinishVideoEditing. Otherwise the frame
     * is taken straight from the GL thread, which must be running. For a photo this branch is
     * taken when preparePhotoMedia has set isVideo back to false after a failed conversion.
     */
    private void send() {
        if (currentMedia.isVideo) {
            requestFinishVideoEditing();
        } else {
            // The thumbnail's shorter side becomes 150: a 1080x1920 result gives scale 0.139 and a
            // 150x266 thumbnail.
            float scale = 150.0f / Math.min(currentMedia.editedInfo.resultWidth, currentMedia.editedInfo.resultHeight);
            currentMedia.bitmap = eglThread.getTexture();
            currentMedia.thumbBitmap = ImageLoader.generateThumbnail(currentMedia.bitmap, 1f, 0, 0, (int) (currentMedia.editedInfo.resultWidth * scale), (int) (currentMedia.editedInfo.resultHeight * scale));

            needHideProgress();

            // A copy of the entry, not the live object, goes to the draft manager as a Reels
            // sending item before the post screen is opened.
            presentFragment(new RubinoPostCreateActivity(RubinoDraftManager.getInstance(currentAccount).createSendingReels(currentMedia.copy(), PostTypeEnum.Reels, ServiceLocator.getInstance(currentAccount).getRubinoCore().getMyCurrentProfileId())));
        }
    }

    /**
     * Arms the finish sequence. The player seeks to the cover time, which is stored in
     * microseconds and divided by 1000 to match the player's position; when it is already there a
     * render is forced instead. Either way the rendered frame or the 500 ms watchdog leads to
     * completeVideoEditing.
     */
    private void requestFinishVideoEditing() {
        finishVideoEditing = true;
        finishVideoEditingRenderForced = false;

        long selectedFrame = currentMedia.editedInfo.coverPhotoTime / 1000;
        if (videoPlayer != null && selectedFrame != videoPlayer.getCurrentPosition()) {
            videoPlayer.seekTo(0);
            videoPlayer.seekTo(selectedFrame);
        } else if (eglThread != null) {
            eglThread.requestRender(true, true, true);
        }

        AndroidUtilities.cancelRunOnUIThread(finishVideoEditingWatchdog);
        AndroidUtilities.runOnUIThread(finishVideoEditingWatchdog, 500);
    }

    private RGHMediaHelper.PhotoEntry currentSelectedCoverPhoto;

    /**
     * finishVideoEditing is cleared before anything else, so a late frame callback and the
     * watchdog cannot both finish. The cover is a chosen cover photo file when one is set.
     * Otherwise it is the texture view's bitmap, or the GL thread's texture when that is null,
     * cropped or padded to reel shape.
     */
    private void completeVideoEditing() {
        if (!finishVideoEditing) return;

        finishVideoEditing = false;
        AndroidUtilities.cancelRunOnUIThread(finishVideoEditingWatchdog);

        if (currentSelectedCoverPhoto != null && !TextUtils.isEmpty(currentSelectedCoverPhoto.path)) {
            currentMedia.editedInfo.coverPhotoBitmap = BitmapFactory.decodeFile(currentSelectedCoverPhoto.path);
        } else {
            Bitmap result = null;
            if (textureView != null) {
                result = textureView.getBitmap();
            }
            if (result == null && eglThread != null) {
                result = eglThread.getTexture();
            }

            currentMedia.editedInfo.coverPhotoBitmap = result != null ? MediaController.getInstance().cropOrPadToReel(result) : null;
        }

        finishVideoEditing();
    }

    /**
     * Loads trim limits, bitrate and frame rate from the entry, creates the looping player once,
     * and seeks to the trim start. The player is muted to match the mute setting. The loading dots
     * view is added only the first time.
     */
    private void preparePlayer(Uri uri, boolean playWhenReady) {
        videoDuration = currentMedia.duration;
        originalBitrate = bitrate = currentMedia.editedInfo.originalBitrate;
        videoFramerate = currentMedia.editedInfo.framerate;
        // A zero duration or zero stored end means no trim has been saved yet. The end then
        // defaults to the whole clip, or to the reel limit's share of it: a video twice as long as
        // the limit gets end 0.5. Otherwise the saved start, end and timeline swipe offset are
        // restored.
        if (videoDuration == 0 || currentMedia.editedInfo.end == 0) {
            videoCutEnd = currentMedia.editedInfo.end;
            if (videoDuration <= getMaxVideoDuration()) videoCutEnd = 1f;
            else videoCutEnd = getMaxVideoDuration() / videoDuration;
        } else {
            videoCutStart = currentMedia.editedInfo.start;
            videoCutEnd = currentMedia.editedInfo.end;
            videoTimeLineSwipeX = currentMedia.editedInfo.swipeX;
        }
        originalWidth = currentMedia.editedInfo.originalWidth;
        originalHeight = currentMedia.editedInfo.originalHeight;

        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer();
            videoPlayer.setLooping(true);
            videoPlayer.setDelegate(new VideoPlayer.VideoPlayerDelegate() {
                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {
                    updatePlayerState(playWhenReady, playbackState);
                }

                @Override
                public void onError(VideoPlayer player, Exception e) {
                    if (videoPlayer != null) {
                        FileLog.e(e);
                    }
                }

                // Sizes arrive unrotated, so width and height are swapped for 90 or 270 degrees:
                // 1920x1080 with rotation 90 becomes 1080x1920 with aspect 0.5625. A zero height
                // gives aspect 1, which avoids a division by zero. The GL thread gets the width
                // corrected by the pixel ratio.
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    if (aspectRatioFrameLayout != null) {
                        if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        originalWidth = resultWidth = width;
                        originalHeight = resultHeight = height;
                        aspectRatioFrameLayout.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);

                        if (eglThread != null) {
                            eglThread.setVideoSize((int) (width * pixelWidthHeightRatio), height);
                        }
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
            });
        }
        videoPlayer.preparePlayer(uri, "other");
        // The trim start is a 0-1 fraction of the duration, so the product is a position in
        // milliseconds.
        videoPlayer.seekTo((long) (videoDuration * videoCutStart));
        videoPlayer.setMute(muteVideo);

        videoPlayer.setPlayWhenReady(playWhenReady);

        if (loading == null) {
            View loadinView = new View(getParentActivity());
            loading = new SSHLoadingDotsDrawable();
            loadinView.setBackground(loading);
            // The top margin turns a quarter of the screen height into dp and subtracts 15,
            // placing the 100x20 dp dots roughly a quarter of the way down.
            containerView.addView(loadinView, LayoutHelper.createFrame(100, 20, Gravity.CENTER_HORIZONTAL, 0, AndroidUtilities.displayMetrics.heightPixels / 4.0f / AndroidUtilities.density - 15, 0, 0));
        }
    }

    /**
     * Reads the trim handles into videoCutStart and videoCutEnd and syncs the mute icon and
     * player. It also moves the cover time to the trim start in microseconds: start 0.2 of a 30000
     * ms clip gives 6,000,000.
     */
    private void updateVideoInfo() {
        videoCutStart = videoTimelineView.getLeftProgress();
        videoCutEnd = videoTimelineView.getRightProgress();
        if (muteVideo) {
            muteButton.setImageResource(R.drawable.msg_mute);
        } else {
            muteButton.setImageResource(R.drawable.msg_unmute);
        }
        if (videoPlayer != null) {
            videoPlayer.setMute(muteVideo);
        }
        currentMedia.editedInfo.coverPhotoTime = (long) (videoDuration * videoCutStart * 1000);
    }

    /**
     * The screen is kept on only while the player wants to play and is neither idle nor ended; the
     * view and the window flag are set together. When playback reaches the end, the timeline
     * progress resets to zero unless the user is dragging it.
     */
    private void updatePlayerState(boolean playWhenReady, int playbackState) {
        if (videoPlayer == null) {
            return;
        }
        if (aspectRatioFrameLayout != null) {
            aspectRatioFrameLayout.setKeepScreenOn(playWhenReady && playbackState != ExoPlayer.STATE_ENDED && playbackState != ExoPlayer.STATE_IDLE);
        }
        if (playWhenReady && playbackState != ExoPlayer.STATE_ENDED && playbackState != ExoPlayer.STATE_IDLE) {
            try {
                getParentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOnFlagSet = true;
            } catch (Exception e) {
                FileLog.e(e);
            }
        } else {
            try {
                getParentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOnFlagSet = false;
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        // The progress loop is posted only when isPlaying first turns true, so repeated state
        // callbacks cannot stack several copies of the runnable.
        if ((videoPlayer != null && videoPlayer.isPlaying()) && playbackState != ExoPlayer.STATE_ENDED) {
            if (!isPlaying) {
                isPlaying = true;
                AndroidUtilities.runOnUIThread(updateProgressRunnable);
            }
        } else {
            if (isPlaying || playbackState == ExoPlayer.STATE_ENDED) {
                isPlaying = false;
                AndroidUtilities.cancelRunOnUIThread(updateProgressRunnable);
                if (playbackState == ExoPlayer.STATE_ENDED && !videoTimelineView.isDragging()) {
                    videoTimelineView.setProgress(0);
                }
            }
        }
        if (videoInfoView != null) {
            videoInfoView.updatePlayPauseIcon();
            videoInfoView.updateCurrentTime();
        }
    }

    private AspectRatioFrameLayout aspectRatioFrameLayout;
    private FrameLayout mediaContainer;

    private int textureViewWidth, textureViewHeight;
    private boolean isMirrored;
    /**
     * Returns at once while a texture view exists. The aspect frame and the button layers are
     * created with the first texture view. The GL thread is created only when the surface becomes
     * available, so nothing renders before the view is attached.
     */
    private void createTextureView(Context context) {
        if (textureView != null) return;

        if (aspectRatioFrameLayout == null) {
            aspectRatioFrameLayout = new AspectRatioFrameLayout(context);
            aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            mediaContainer.addView(aspectRatioFrameLayout, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
            createButtonsView(context);
        }

        textureView = new TextureView(context);

        // Media that is not exactly 9:16 starts transparent and becomes visible only after the GL
        // thread reports a rendered frame, when visible is true.
        if (needHideAtFirst) {
            textureView.setAlpha(0.0f);
            visible = false;
        } else {
            textureView.setAlpha(1.0f);
            visible = true;
        }

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                textureViewWidth = i;
                textureViewHeight = i1;
                // Only the first available surface creates a GL thread. For video it gets two
                // callbacks: one receives the SurfaceTexture the GL thread provides and wraps it
                // as the player's output surface, the other runs after a frame has been rendered.
                if (eglThread == null && surfaceTexture != null) {
                    if (currentMedia.isVideo) {
                        eglThread = new SSHFilterGLThread(0, context, surfaceTexture, true, currentMedia.bitmap, currentMedia.orientation, isMirrored, (outputTexture) -> {
                            Surface surface = new Surface(outputTexture);
                            videoPlayer.setSurface(surface);
                        }, renderedFrame -> {
                            if (eglThread != null) {
                                eglThread.setNeedRenderFirstFrameFromBitmapInline(false);
                            }
                            // The frame callback runs off the main thread, so the view changes and
                            // the finish check are posted to the UI thread. completeVideoEditing
                            // returns at once unless a finish was requested.
                            AndroidUtilities.runOnUIThread(() -> {
                                if (textureView != null) {
                                    textureView.setAlpha(visible ? 1f : 0f);
                                    textureViewWidth = textureView.getWidth();
                                    textureViewHeight = textureView.getHeight();
                                }
                                completeVideoEditing();
                            });
                        }, true);
                    } else {
                        // Photos that stay photos get a GL thread with no player callbacks and
                        // orientation 0; it renders the entry's bitmap.
                        eglThread = new SSHFilterGLThread(0, context, surfaceTexture, false, currentMedia.bitmap, 0, isMirrored, null, null);
                    }
                    eglThread.setFilterGLThreadDelegate(ReelEditFragment.this);
                    eglThread.setSurfaceTextureSize(i, i1);
                    eglThread.requestRender(true, true, false);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                textureViewWidth = i;
                textureViewHeight = i1;

                if (eglThread != null) {
                    eglThread.setSurfaceTextureSize(i, i1);
                    eglThread.setNeedRenderFirstFrameFromBitmap(false);
                    eglThread.requestRender(false, true, false);
                    // The same two GL calls are repeated as a task on the GL thread, followed by a
                    // task that sets visible to true.
                    eglThread.postRunnable(() -> {
                        if (eglThread != null) {
                            eglThread.setNeedRenderFirstFrameFromBitmap(false);
                            eglThread.requestRender(false, true, false);
                        }
                    });
                    eglThread.postRunnable(() -> visible = true);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (eglThread != null) {
                    eglThread.shutdown();
                    eglThread = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture once the GL
                // thread has been shut down.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        // A top-left pivot means any scaling of the texture view grows from its corner rather than
        // its centre.
        textureView.setPivotX(0);
        textureView.setPivotY(0);
        textureView.setOpaque(false);

        // A hidden preview image sits in the container above the media, with the shared Rubino
        // container height.
        previewImageView = new BackupImageView(context);
        previewImageView.setVisibility(View.GONE);

        aspectRatioFrameLayout.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));

        containerView.addView(previewImageView, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, MediaController.getRubinoContainerViewHeight(), Gravity.TOP));
    }

    private FrameLayout buttonView1, buttonView2;

    private TextView editButton;
    private TextView nextButton;
    private ImageView nextButton2;
    private RubinoFilterView filterView;

    private BottomSheet filtersBottomSheet;

    /**
     * Runs once, guarded by the close button. buttonView1 holds the normal-mode controls (edit,
     * next, paint, filters) and buttonView2 the edit-mode controls. Only one of them is visible at
     * a time outside paint mode.
     */
    private void createButtonsView(Context context) {
        if (closeImageView != null) return;

        containerView.addView(buttonView1, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        containerView.addView(buttonView2, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        buttonView2.setVisibility(View.GONE);

        closeImageView = new ImageView(context);
        closeImageView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(40), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), (int) (255 * 0.7f))));
        closeImageView.setPadding(dp(6), dp(6), dp(6), dp(6));
        closeImageView.setImageResource(R.drawable.close_white);
        mainLayoutContainer.addView(closeImageView, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.TOP, 8, 16, 0, 0));
        closeImageView.setOnClickListener(v -> {
            // In edit mode the close button collapses the timeline, with its icon swapped to a
            // down arrow by toggleEditMode. Otherwise it offers to discard.
            if (isEditMode) {
                toggleEditMode();
            } else {
                showDiscardDialog();
            }
        });

        editButton = ViewHelper.createTextViewRubino(context, 13, Theme.getColor(Theme.key_rubinoWhiteText), false);
        editButton.setText(LocaleController.getString("EditVideo", R.string.EditVideo));
        editButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(32), Theme.getColor(Theme.key_rubinoDarkIconBackground)));
        editButton.setPadding(dp(12), dp(12), dp(12), dp(12));

        editButton.setOnClickListener((v) -> {
            toggleEditMode();
        });
        buttonView1.addView(editButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 0, 16));

        nextButton = ViewHelper.createTextViewRubino(context, 13, Theme.getColor(Theme.key_rubinoWhiteText), false);
        nextButton.setText(LocaleController.getString("Next", R.string.Next));
        nextButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(32), Theme.getColor(Theme.key_rubinoBlueBackground)));
        nextButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is ignored while the photo-to-video conversion runs. Both Next buttons are
                // dimmed to 0.5 alpha meanwhile, and preparePhotoMedia restores them when it ends.
                if (isLoading) return;

                done();
            }
        });

        if (isLoading) {
            nextButton.setAlpha(0.5f);
        }
        buttonView1.addView(nextButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 16, 16));
        nextButton2 = new ImageView(context);
        nextButton2.setImageResource(R.drawable.ic_reels_next);
        nextButton2.setColorFilter(new PorterDuffColorFilter(Color.WHITE,  PorterDuff.Mode.MULTIPLY));
        nextButton2.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(32), Theme.getColor(Theme.key_rubinoBlueBackground)));
        nextButton2.setPadding(dp(8), dp(8), dp(8), dp(8));
        nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) return;

                done();
            }
        });

        if (isLoading) {
            nextButton2.setAlpha(0.5f);
        }
        buttonView2.addView(nextButton2, LayoutHelper.createFrame(44, 44, Gravity.TOP | Gravity.RIGHT, 0, 16, 16, 0));

        ImageView paintButton = new ImageView(context);
        paintButton.setImageResource(R.drawable.story_drawing_tools_filled);
        paintButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        paintButton.setPadding(dp(4), dp(4), dp(4), dp(4));
        paintButton.setBackgroundDrawable(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), (int) (255 * 0.7f))));
        buttonView1.addView(paintButton, LayoutHelper.createFrame(34, 36, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 0, 100));
        paintButton.setOnClickListener((v) -> {
            switchToPaintMode(true);
        });

        ImageView filtersButton = new ImageView(context);
        filtersButton.setImageResource(R.drawable.ic_rubino_filters);
        filtersButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        filtersButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE,  PorterDuff.Mode.SRC_ATOP));
        filtersButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        filtersButton.setBackgroundDrawable(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), (int) (255 * 0.7f))));
        buttonView1.addView(filtersButton, LayoutHelper.createFrame(34, 36, Gravity.BOTTOM | Gravity.LEFT, 66, 0, 0, 100));
        filtersButton.setOnClickListener((v) -> {
            showFiltersBottomSheet();
        });

        ImageView editModePaintButton = new ImageView(context);
        editModePaintButton.setImageResource(R.drawable.story_drawing_tools_filled);
        editModePaintButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        editModePaintButton.setPadding(dp(4), dp(4), dp(4), dp(4));
        editModePaintButton.setBackgroundDrawable(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), (int) (255 * 0.7f))));
        buttonView2.addView(editModePaintButton, LayoutHelper.createFrame(34, 36, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 0, 16));
        // Edit-mode buttons first collapse edit mode and then act. The callback ignores its
        // status, so paint mode or the filter sheet is also requested when the toggle was refused
        // or cancelled.
        editModePaintButton.setOnClickListener((v) -> {
            toggleEditMode((status) -> {
                switchToPaintMode(true);
            });
        });

        ImageView editModeFiltersButton = new ImageView(context);
        editModeFiltersButton.setImageResource(R.drawable.ic_rubino_filters);
        editModeFiltersButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        editModeFiltersButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE,  PorterDuff.Mode.SRC_ATOP));
        editModeFiltersButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        editModeFiltersButton.setBackgroundDrawable(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), (int) (255 * 0.7f))));
        buttonView2.addView(editModeFiltersButton, LayoutHelper.createFrame(34, 36, Gravity.BOTTOM | Gravity.LEFT, 66, 0, 0, 16));
        editModeFiltersButton.setOnClickListener((v) -> {
            toggleEditMode((status) -> {
                showFiltersBottomSheet();
            });
        });
    }


    /**
     * The sheet draws nothing behind it, so the media stays visible while filters change. Hiding
     * it always toggles edit mode, in whichever direction the current state gives. Dismissing it
     * clears filtersBottomSheet, whose bottom inset the filter view's height depends on.
     */
    private void showFiltersBottomSheet() {
        prepareFilterView();
        BottomSheet.Builder builder = new BottomSheet.Builder(getContext(), Theme.getColor(Theme.key_rubinoDarkIconBackground))
                .setCustomView(filterView);
        builder.setDimBehind(false);
        filtersBottomSheet = builder.show();
        filtersBottomSheet.drawNavigationBar = false;
        filtersBottomSheet.setOnHideListener((dialog) -> {
            toggleEditMode();
        });
        filtersBottomSheet.setOnDismissListener((dialog) -> {
            filtersBottomSheet = null;
        });
    }

    private FrameLayout videoTimeLineContainer;
    private VideoInfoView videoInfoView;
    private RubinoVideoTimelinePlayView videoTimelineView;

    /**
     * Created once. The mute button flips muteVideo and lets updateVideoInfo change the icon and
     * the player together.
     */
    private void initTimelineView() {
        if (videoTimelineView != null) return;

        videoTimelineView = new RubinoVideoTimelinePlayView(getContext());
        videoTimeLineContainer.setClipChildren(false);
        videoTimeLineContainer.addView(videoTimelineView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 0, 80, 0, 80));

        muteButton = new ImageView(getContext());
        muteButton.setPadding(dp(6), dp(6), dp(6), dp(6));
        muteButton.setOnClickListener((v) -> {
            muteVideo = !muteVideo;
            updateVideoInfo();
        });
        videoTimeLineContainer.addView(muteButton, LayoutHelper.createFrame(32, 32, Gravity.CENTER_VERTICAL | Gravity.LEFT, 24, 0, 0, 0));
    }

    /**
     * Loads the current trim into the timeline and limits the handles. The widest span is the reel
     * limit over the duration: a 60000 ms limit on a 120000 ms clip allows 0.5. The narrowest is
     * one millisecond's share.
     */
    private void prepareTimelineView() {
        if (videoTimelineView == null) {
            initTimelineView();
        }
        videoTimelineView.setVideoPath(currentMedia.path, videoCutStart, videoCutEnd);
        videoTimelineView.setMaxProgressDiff(1f * getMaxVideoDuration() / currentMedia.duration);
        videoTimelineView.setMinProgressDiff(1.0f / currentMedia.duration);
        videoTimelineView.setDelegate(new RubinoVideoTimelinePlayView.VideoTimelineViewDelegate() {
            @Override
            public void onLeftProgressChanged(float progress) {
                if (videoPlayer == null) {
                    return;
                }
                // Moving a trim handle pauses playback and then stores the new trim and cover
                // time.
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    containerView.invalidate();
                }
                updateVideoInfo();
            }

            @Override
            public void onRightProgressChanged(float progress) {
                if (videoPlayer == null) {
                    return;
                }
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    containerView.invalidate();
                }
                updateVideoInfo();
            }

            @Override
            public void onPlayProgressChanged(float progress) {
                if (videoPlayer == null) {
                    return;
                }
                seekTo(progress);
            }

            // High-performance devices seek on every progress change. Others seek at most once per
            // 100 ms. The deferred runnable reads the seekTo field when it runs, so it always uses
            // the latest dragged position.
            private void seekTo(float progress) {
                seekTo = (int) (videoDuration * progress);
                if (SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_HIGH) {
                    seekPlayerTo(seekTo);
                    seekToRunnable = null;
                } else {
                    if (seekToRunnable == null) {
                        seekToRunnable = () -> {
                            seekPlayerTo(seekTo);
                            seekToRunnable = null;
                        };
                        AndroidUtilities.runOnUIThread(seekToRunnable, 100);
                    }
                }
            }

            private int seekTo;
            private boolean wasPlaying;
            private Runnable seekToRunnable;

            @Override
            public void didStartDragging(int type) {
                // Dragging the progress handle pauses playback and remembers whether it was
                // playing. Dragging a trim handle switches the time label to the total and plays a
                // short haptic pattern on API 28 and above.
                if (type == RubinoVideoTimelinePlayView.TYPE_PROGRESS) {
                    wasPlaying = isVideoPlaying();
                    if (wasPlaying) {
                        pauseVideo();
                        containerView.invalidate();
                    }
                } else if (videoInfoView != null) {
                    videoInfoView.setIsDragging(true);
                    try {
                        if (videoTimelineView.isHapticFeedbackEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Vibrator vibrator = AndroidUtilities.getVibrator();
                            VibrationEffect effect = VibrationEffect.createWaveform(new long[]{75L, 10L, 5L, 10L}, new int[]{5, 20, 110, 20}, -1);
                            vibrator.cancel();
                            vibrator.vibrate(effect);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void didStopDragging(int type) {
                // A throttled seek still waiting is run at once, so the player ends on the exact
                // release position. Playback resumes only if the progress drag interrupted it.
                if (seekToRunnable != null) {
                    AndroidUtilities.cancelRunOnUIThread(seekToRunnable);
                    seekToRunnable.run();
                }
                if (videoInfoView != null) {
                    videoInfoView.setIsDragging(false);
                }
                if (type == RubinoVideoTimelinePlayView.TYPE_PROGRESS && wasPlaying) {
                    playVideo();
                    containerView.invalidate();
                }
            }
        });
        updateVideoInfo();
    }

    private float collapseRatio = 0f;
    private boolean isEditMode = false;
    private ImageView muteButton;

    private void toggleEditMode() {
        toggleEditMode(null);
    }

    /**
     * Animates between normal and edit mode over 200 ms: the media height ratio moves between 1
     * and collapseRatio, and the timeline ratio between 0 and 0.5. It refuses, reporting false,
     * while another animation runs or before collapseRatio has been measured.
     */
    private void toggleEditMode(DoneListener<Boolean> doneListener) {
        if (animatorSet != null || collapseRatio == 0f) {
            if (doneListener != null) {
                doneListener.onDone(false);
            }
            return;
        }
        float endMediaSize;
        float endTimelineSize;
        ValueAnimator animator1 = ValueAnimator.ofFloat(currentMediaRatioSize, (endMediaSize = isEditMode ? 1f : collapseRatio));
        animator1.addUpdateListener((valueAnimator -> {
            currentMediaRatioSize = (float) valueAnimator.getAnimatedValue();
            mediaContainer.requestLayout();
        }));
        ValueAnimator animator2 = ValueAnimator.ofFloat(currentTimelineRatioSize, (endTimelineSize = isEditMode ? 0f : 0.5f));
        animator2.addUpdateListener((valueAnimator -> {
            currentTimelineRatioSize = (float) valueAnimator.getAnimatedValue();
            videoTimeLineContainer.requestLayout();
        }));
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1, animator2);
        // The button layers switch as the animation starts, but isEditMode changes only when it
        // ends or is cancelled. Until then the old mode still decides what back and close do.
        final boolean finalEditMode = !isEditMode;
        if (finalEditMode) {
            setIsAboutToSwitchEditMode(true);
            buttonView1.setVisibility(View.GONE);
            buttonView2.setVisibility(View.VISIBLE);
        } else {
            buttonView2.setVisibility(View.GONE);
            buttonView1.setVisibility(View.VISIBLE);
        }
        final float finalMediaSize = endMediaSize;
        final float finalTimelineSize = endTimelineSize;
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (finalEditMode) {
                    closeImageView.setImageResource(R.drawable.arrow_down);
                } else {
                    closeImageView.setImageResource(R.drawable.close_white);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // End and cancel both commit the target sizes and clear animatorSet, so the layout
                // never stays half-way. Only a normal end reports true.
                isEditMode = finalEditMode;
                currentMediaRatioSize = finalMediaSize;
                mediaContainer.requestLayout();
                currentTimelineRatioSize = finalTimelineSize;
                videoTimeLineContainer.requestLayout();
                animatorSet = null;
                if (doneListener != null) {
                    doneListener.onDone(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isEditMode = finalEditMode;
                currentMediaRatioSize = finalMediaSize;
                mediaContainer.requestLayout();
                currentTimelineRatioSize = finalTimelineSize;
                videoTimeLineContainer.requestLayout();
                animatorSet = null;
                if (doneListener != null) {
                    doneListener.onDone(false);
                }
            }
        });
        animatorSet.setDuration(200L);
        animatorSet.start();
    }

    /**
     * Entering edit mode loads the timeline before it grows into view; leaving does nothing here.
     */
    private void setIsAboutToSwitchEditMode(boolean isAboutToSwitchEditMode) {
        if (isAboutToSwitchEditMode) {
            prepareTimelineView();
        }
    }

    /**
     * The cover is scaled so the shorter crop side becomes 150, then shifted by the stored
     * translation into the thumbnail. The player is released before the post screen opens with a
     * copy of the entry.
     */
    private void finishVideoEditing() {
        needHideProgress();

        if (currentMedia.editedInfo.coverPhotoBitmap != null) {
            float scale = 150.0f / Math.min(currentMedia.editedInfo.cropState.transformWidth, currentMedia.editedInfo.cropState.transformHeight);
            currentMedia.thumbBitmap = ImageLoader.generateThumbnail(currentMedia.editedInfo.coverPhotoBitmap, 1f, translateX, translateY, (int) (currentMedia.editedInfo.cropState.transformWidth * scale), (int) (currentMedia.editedInfo.cropState.transformHeight * scale));
        }

        releasePlayer();
        presentFragment(new RubinoPostCreateActivity(RubinoDraftManager.getInstance(currentAccount).createSendingPost(currentMedia.copy(), PostTypeEnum.Reels, ServiceLocator.getInstance(currentAccount).getRubinoCore().getMyCurrentProfileId())));
    }

    private boolean isLoading;

    /**
     * Marks the entry as a reel and sets up the fragment chrome. The adjustment fields are loaded
     * from the entry's saved filter state, which getSavedFilterState writes back on Next.
     */
    public ReelEditFragment(RGHMediaHelper.PhotoEntry photoEntry) {
        currentMedia = photoEntry;
        currentMedia.isReel = true;
        lock = new Object();
        fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoEditMediaActivity";
        isSmallActionBar = true;
        swipeBackEnabled = false;
        needLockOrientation = true;
        isFullScreen = DimensionHelper.isShowstoryNeedFullScreen();
        presentAnimationType = ActionBarAnimationType.ALPHA;
        dismissAnimationType = ActionBarAnimationType.ALPHA;
        fragmentAnimationDuration = 150;
        setInPreviewMode(true);
        shadowsValue = photoEntry.savedFilterState.shadowsValue;
        highlightsValue = photoEntry.savedFilterState.highlightsValue;
        luxValue = photoEntry.savedFilterState.luxValue;
        brightnessValue = photoEntry.savedFilterState.brightnessValue;
        contrastValue = photoEntry.savedFilterState.contrastValue;
        warmthValue = photoEntry.savedFilterState.warmthValue;
        filterIdValue = photoEntry.savedFilterState.filterId;
        filterSizeValue = photoEntry.savedFilterState.filterSize;
        vignetteValue = photoEntry.savedFilterState.vignetteValue;
        saturationValue = photoEntry.savedFilterState.saturationValue;
        sharpenValue = photoEntry.savedFilterState.sharpenValue;
        fadeValue = photoEntry.savedFilterState.fadeValue;
        tintHighlightsColor = photoEntry.savedFilterState.tintHighlightsColor;
        tintShadowsColor = photoEntry.savedFilterState.tintShadowsColor;
        // A zero tint intensity is read as unset and replaced by 50, both for the live values and
        // for the copies that back restores.
        tintHighlightsIntensity = photoEntry.savedFilterState.tintHighlightsIntensity != 0 ? photoEntry.savedFilterState.tintHighlightsIntensity : 50;
        tintShadowsIntensity = photoEntry.savedFilterState.tintShadowsIntensity != 0 ? photoEntry.savedFilterState.tintShadowsIntensity : 50;
        lastTintHighlightsIntensity = photoEntry.savedFilterState.tintHighlightsIntensity != 0 ? photoEntry.savedFilterState.tintHighlightsIntensity : 50;
        lastTintShadowsIntensity = photoEntry.savedFilterState.tintShadowsIntensity != 0 ? photoEntry.savedFilterState.tintShadowsIntensity : 50;
        blurAngle = photoEntry.savedFilterState.blurAngle;
        blurExcludeBlurSize = photoEntry.savedFilterState.blurExcludeBlurSize;
        blurExcludePoint = photoEntry.savedFilterState.blurExcludePoint;
        blurExcludeSize = photoEntry.savedFilterState.blurExcludeSize;
        blurType = photoEntry.savedFilterState.blurType;
        whiteSurfaceAlphaSize = photoEntry.savedFilterState.whiteSurfaceAlphaSize;

        muteVideo = photoEntry.editedInfo.muted;
        translateX = photoEntry.editedInfo.cropState.translateX;
        translateY = photoEntry.editedInfo.cropState.translateY;
        scale = photoEntry.editedInfo.cropState.scale;
    }

    private boolean needHideAtFirst;

    /**
     * Called once the photo has been turned into a video file, so the player and the timeline load
     * the new path.
     */
    public void updateOnVideoCreated() {
        preparePlayer(Uri.fromFile(new File(currentMedia.path)), true);
        prepareTimelineView();
    }
    private AlertDialog progressDialog;

    private FrameLayout containerView;
    @Override
    public View createView(Context context) {
        actionBar = null;
        fragmentView = new FrameLayout(context);
        containerView = (FrameLayout) fragmentView;

        buttonView1 = new FrameLayout(context);
        buttonView2 = new FrameLayout(context);

        mainLayoutContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The main container's height is always its width divided by 0.5625, which is 16/9
                // of the width: 1080 wide gives 1920 high.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / 0.5625f), MeasureSpec.EXACTLY));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }
        };
        final float STROKE_WIDTH = AndroidUtilities.dp(1) / 2f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(STROKE_WIDTH);

        RoundFrameLayout v = new RoundFrameLayout(context, cornerRadius) {
            private final RectF rectF = new RectF();
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The height is the offered height times currentMediaRatioSize and the width is
                // 9/16 of that. On a 1080x2340 screen the full size is 1080x1920, and
                // collapseRatio 0.609 gives 658x1170, half the screen height.
                int containerHeight = (int) (MeasureSpec.getSize(heightMeasureSpec) * currentMediaRatioSize);
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (containerHeight * 0.5625f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY));
            }

            // Children are scaled about the centre by currentMediaScale, which shrinks the media
            // in paint mode. A thin white rounded border is drawn in edit mode, but not while
            // painting.
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                canvas.scale(currentMediaScale, currentMediaScale, getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
                super.dispatchDraw(canvas);
                canvas.restore();

                if (isEditMode && !paintMode) {
                    rectF.set(STROKE_WIDTH / 2f, STROKE_WIDTH / 2f, getWidth() - STROKE_WIDTH / 2f, getHeight() - STROKE_WIDTH / 2f);
                    canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, p);
                }
            }


            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // In paint mode, one-finger touches that begin inside the paint view are forwarded
                // in its own coordinates. paintViewTouched is 0 when idle, 1 while forwarding, and
                // 2 after a second finger cancelled the stroke. Lifting or cancelling resets it to
                // 0.
                if (!paintMode) return super.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    if (event.getPointerCount() == 2) {
                        if (paintViewTouched == 1) {
                            // A second finger sends the paint view a cancel event, so a two-finger
                            // gesture does not leave a stray stroke.
                            MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                            photoPaintView.onTouch(cancelEvent);
                            cancelEvent.recycle();
                            paintViewTouched = 2;
                        }
                    } else if (event.getPointerCount() == 1 && paintViewTouched == 0) {
                        View v = photoPaintView.getView();
                        v.getHitRect(hitRect);
                        if (hitRect.contains((int) event.getX(), (int) event.getY())) {
                            MotionEvent e = MotionEvent.obtain(event);
                            e.offsetLocation(-v.getX(), -v.getY());
                            photoPaintView.onTouch(e);
                            e.recycle();
                            paintViewTouched = 1;
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    if (event.getPointerCount() == 1 && paintViewTouched == 1 && photoPaintView != null) {
                        View v = photoPaintView.getView();
                        MotionEvent e = MotionEvent.obtain(event);
                        e.offsetLocation(-v.getX(), -v.getY());
                        photoPaintView.onTouch(e);
                        e.recycle();
                        return true;
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    if (paintViewTouched == 1) {
                        if (photoPaintView != null) {
                            View v = photoPaintView.getView();
                            MotionEvent e = MotionEvent.obtain(event);
                            e.offsetLocation(-v.getX(), -v.getY());
                            photoPaintView.onTouch(e);
                            e.recycle();
                        }
                        paintViewTouched = 0;
                        return true;
                    }
                    paintViewTouched = 0;
                }
                return super.onTouchEvent(event);
            }
        };
        v.setWillNotDraw(false);
        // A tap on the media plays or pauses the video.
        v.setOnClickListener((view) -> {
            toggleVideoPlayer();
        });
        mediaContainer = v;
        // On API 21 and above the media is clipped to a rounded outline with the same corner
        // radius as the border.
        if (Build.VERSION.SDK_INT >= 21) {
            v.setOutlineProvider(new ViewOutlineProvider() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            v.setClipToOutline(true);
        }

        // The overlay starts with the entity list and no bitmap, and fills the rounded media frame
        // above the texture view.
        paintingOverlay = new PaintingOverlay(context);
        paintingOverlay.setData(null, mediaEntities, true, false, true);
        v.addView(paintingOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));

        mainLayoutContainer.addView(v, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        containerView.addView(mainLayoutContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

        // The timeline container's height is its offered height times currentTimelineRatioSize: 0
        // hides it, and 0.5 in edit mode gives half the screen.
        videoTimeLineContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int containerHeight = (int) (MeasureSpec.getSize(heightMeasureSpec) * currentTimelineRatioSize);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY));
            }
        };
        videoTimeLineContainer.setClipChildren(false);

        videoInfoView = new VideoInfoView(context);
        videoTimeLineContainer.addView(videoInfoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

        containerView.addView(videoTimeLineContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));

        containerView.setBackgroundColor(Theme.getColor(Theme.key_rubinoWindowBackgroundBlack));
        // Measured after the first layout, so the collapsed media is half the screen tall: on
        // 1080x2340, 2340/1080 times 0.5625 times 0.5 is 0.609. Until this runs collapseRatio is 0
        // and toggleEditMode refuses.
        containerView.post(() -> collapseRatio = (containerView.getMeasuredHeight() * 1f / containerView.getMeasuredWidth()) * 0.5625f * 0.5f);

        // Media preparation runs on the computation scheduler: it fills missing size and crop
        // data, grabs a first frame for videos, or converts photos. After a 100 ms delay the main
        // thread builds the player and views in initViews.
        compositeDisposable.add(
                Observable.just(currentMedia)
                        .observeOn(Schedulers.computation())
                        .doOnNext(photoEntry -> {
                            // Size data is loaded only when it is absent. Widths are swapped for
                            // 90 or 270 degree orientations, so the result size and crop area are
                            // in display orientation.
                            if (photoEntry.width == 0 || photoEntry.editedInfo.resultWidth == 0 || photoEntry.isVideo && photoEntry.editedInfo.cropState.transformWidth == 0) {
                                MediaController.setMediaInfo(photoEntry);
                                int width = currentMedia.width;
                                int height = currentMedia.height;
                                int orientation = currentMedia.orientation;
                                if (orientation == 90 || orientation == 270) {
                                    int temp = height;
                                    height = width;
                                    width = temp;
                                }

                                photoEntry.editedInfo.resultWidth = width;
                                photoEntry.editedInfo.resultHeight = height;
                                MediaController.getInstance().setAddPostCropArea(0, 0, width, height);
                                MediaController.setSavedCropStateOnPhotoEntry(photoEntry, 1, 1, 1,
                                        MediaController.getInstance().getAddPostCropArea().width(),
                                        MediaController.getInstance().getAddPostCropArea().height());
                            }
                            if (photoEntry.isVideo) {
                                // A video without a stored end gets the whole clip, or the reel
                                // limit's share of a longer one. Start and end times are converted
                                // to microseconds (fraction times milliseconds times 1000).
                                if (photoEntry.editedInfo.end == 0) {
                                    if (photoEntry.duration <= getMaxVideoDuration()) {
                                        photoEntry.editedInfo.end = 1f;
                                    } else {
                                        photoEntry.editedInfo.end = getMaxVideoDuration() / (float) photoEntry.duration;
                                    }
                                    photoEntry.editedInfo.startTime = (long) (photoEntry.editedInfo.start * (photoEntry.duration) * 1000);
                                    photoEntry.editedInfo.endTime = (long) (photoEntry.editedInfo.end * (photoEntry.duration) * 1000);
                                }
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                retriever.setDataSource(photoEntry.path);
                                // MediaMetadataRetriever takes a time in microseconds, which
                                // matches startTime. The frame is rotated by the negative
                                // orientation and replaces the entry's bitmap.
                                photoEntry.bitmap = retriever.getFrameAtTime(photoEntry.editedInfo.startTime);
                                if (photoEntry.orientation != 0) {
                                    Matrix matrix = new Matrix();
                                    matrix.setRotate(-photoEntry.orientation);
                                    photoEntry.bitmap = Bitmap.createBitmap(photoEntry.bitmap, 0, 0, photoEntry.bitmap.getWidth(), photoEntry.bitmap.getHeight(), matrix, true);
                                }
                                try {
                                    // A bitrate that cannot be read or parsed is ignored, and the
                                    // earlier value stays.
                                    photoEntry.editedInfo.originalBitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                } catch (Exception e) {
                                }

                                // Exact float comparison with 0.5625: 1080x1920 and 720x1280
                                // match, while 1080x2400 (0.45) makes the texture start hidden.
                                if (currentMedia.width * 1.0f / currentMedia.height != 0.5625f) {
                                    needHideAtFirst = true;
                                }

                                } finally {
                                    retriever.release();
                                }
                            } else {
                                // Photos are converted into a video in preparePhotoMedia. The
                                // outer chain goes on while that conversion still runs on its own
                                // io-thread chain.
                                preparePhotoMedia();
                            }
                        })
                        .delay(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<RGHMediaHelper.PhotoEntry>() {
                            @Override
                            public void onNext(RGHMediaHelper.PhotoEntry photoEntry) {
                                // Runs on the main thread; if a photo conversion is still running,
                                // the player is built again later in updateOnVideoCreated.
                                initViews(context);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() { }
                        })
        );

        isForceBlackTheme = true;
        return fragmentView;
    }

    private Bitmap originalBitmap;

    /**
     * Decodes the photo, applies its EXIF rotation, fits it into 9:16 and renders it into a video
     * on the io scheduler. When done, the path points at the new video and the player and timeline
     * reload. isLoading blocks Next and paint mode until the conversion ends.
     */
    private void preparePhotoMedia() {
        isLoading = true;

        // Called from the computation thread, so the dimming of the Next buttons is posted to the
        // UI thread.
        AndroidUtilities.runOnUIThread(() -> {
            if (nextButton != null) nextButton.setAlpha(0.5f);
            if (nextButton2 != null) nextButton2.setAlpha(0.5f);
        });

        String path = AndroidUtilities.generateVideoPath().getAbsolutePath();
        String originalPath = currentMedia.path;

        try {
            // The entry is flagged as video before conversion starts. Both failure paths set
            // isVideo back to false.
            currentMedia.isVideo = true;
            currentMedia.isVideoFromImage = true;

            currentMedia.originalOrientation = currentMedia.orientation;
            currentMedia.orientation = 0;

            originalBitmap = BitmapFactory.decodeFile(originalPath);
            currentMedia.bitmap = originalBitmap;

            if (currentMedia.bitmap != null) {


                ExifInterface exif = new ExifInterface(originalPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // The bitmap is turned upright from its EXIF orientation before the 9:16 fit, so
                // the fit works on the displayed shape.
                originalBitmap = RubinoCameraFragment.Companion.rotateBitmap(originalBitmap, orientation);

                // Height 0 means no cap, so originalBitmap stays full width. The working bitmap is
                // built from a copy because the fitting method recycles its input, and it is
                // capped at 1920 pixels high.
                originalBitmap = createBitmap9by16FillWidth(originalBitmap, originalBitmap.getWidth(), 0);
                currentMedia.bitmap = createBitmap9by16FillWidth(originalBitmap.copy(Bitmap.Config.ARGB_8888, false), originalBitmap.getWidth(), 1920);
                currentMedia.width = currentMedia.bitmap.getWidth();
                currentMedia.height = currentMedia.bitmap.getHeight();

                // Conversion runs only on API 21 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    compositeDisposable.add(
                            Observable.just(currentMedia.bitmap)
                                    .observeOn(Schedulers.io())
                                    .doOnNext(bitmap -> {
                                        // The output path and flags are set only after the video
                                        // file has been generated. Media info is then read from
                                        // the new file and the crop state stored again.
                                        MediaController.generateVideoFromImage(bitmap, path, 10);

                                        currentMedia.path = path;
                                        currentMedia.originalPath = originalPath;
                                        currentMedia.isVideo = true;
                                        currentMedia.isVideoFromImage = true;
                                        currentMedia.needToGenerateVideo = true;

                                        MediaController.setMediaInfo(currentMedia);
                                        MediaController.setSavedCropStateOnPhotoEntry(
                                                currentMedia,
                                                1, 1, 1,
                                                MediaController.getInstance().getAddPostCropArea().width(),
                                                MediaController.getInstance().getAddPostCropArea().height());
                                    })

                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableObserver<Bitmap>() {
                                        @Override
                                        public void onNext(Bitmap bitmap) {
                                            updateOnVideoCreated();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // On failure the entry falls back to being a photo,
                                            // Next is re-enabled, and the player stays unloaded.
                                            currentMedia.isVideo = false;
                                            isLoading = false;

                                            if (nextButton != null) nextButton.setAlpha(1f);
                                            if (nextButton2 != null) nextButton2.setAlpha(1f);
                                        }

                                        @Override
                                        public void onComplete() {
                                            isLoading = false;

                                            if (nextButton != null) nextButton.setAlpha(1f);
                                            if (nextButton2 != null) nextButton2.setAlpha(1f);
                                        }
                                    }));
                }
            }
        } catch (Exception error) {
            currentMedia.isVideo = false;
            isLoading = false;
        }
    }

    /**
     * Builds a 9:16 canvas as wide as width, with height capped when height is positive. The
     * source is scaled to the canvas width and centred vertically, so shorter images get empty
     * bands and taller ones lose equal parts top and bottom. The input bitmap is recycled, so
     * callers must not use it afterwards.
     */
    public Bitmap createBitmap9by16FillWidth(Bitmap originalBitmap, int width, int height) {
        int canvasWidth = width;
        int canvasHeight = (int) (width * 16f / 9f);
        // Example: width 1440 gives a natural height of 2560; a cap of 1920 lowers it to 1920 and
        // narrows the canvas to 1080. A 1080x1350 source is then drawn at y = (1920 - 1350) / 2 =
        // 285.
        if (height > 0 && canvasHeight > height) {
            canvasHeight = height;
            canvasWidth = (int) (height * 9f / 16f);
        }

        float scale = canvasWidth / (float) originalBitmap.getWidth();
        int scaledHeight = (int) (originalBitmap.getHeight() * scale);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, canvasWidth, scaledHeight, true);

        Bitmap finalBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        canvas.drawBitmap(scaledBitmap, 0, (canvasHeight - scaledHeight) / 2, paint);

        originalBitmap.recycle();
        scaledBitmap.recycle();

        return finalBitmap;
    }

    /**
     * At most one non-cancellable progress dialog exists at a time.
     */
    private void needShowProgress() {
        if (progressDialog != null) return;

        progressDialog = new AlertDialog(getParentActivity(), 3);
        progressDialog.setCanCancel(false);
        progressDialog.show();
    }

    /**
     * The dialog is dismissed 500 ms later on the UI thread, so this method can be called from any
     * thread. The null check makes extra calls harmless.
     */
    protected void needHideProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            if (progressDialog == null) return;

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                FileLog.e(e);
            }
            progressDialog = null;
        }, 500);
    }

    private RubinoFilterView.FilterItem selectedFilter;

    /**
     * Builds the filter picker once, at half the container height minus the sheet's bottom inset.
     * Each time it is shown it refreshes the preview thumbnail, the selected filter and, for
     * video, the player position at the trim start.
     */
    private void prepareFilterView() {
        if (filterView == null) {
            filterView = new RubinoFilterView(getParentActivity(), false, false) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int height = containerView.getMeasuredHeight() / 2;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(filtersBottomSheet != null ? height - filtersBottomSheet.getBottomInset() : height, MeasureSpec.EXACTLY));
                }
            };

            filterView.setDelegate(new RubinoFilterView.FilterViewDelegate() {
                @Override
                public void onFilterChanged(RubinoFilterView.FilterItem filterItem) {
                    // Tapping the filter that is already selected, other than id 0, opens the
                    // strength slider in mode 102 instead of re-picking it.
                    if (filterItem.id != 0 && selectedFilter != null && filterItem.id == selectedFilter.id) {
                        editMode = 102;
                        seekBarView.setValue(filterItem.progress, filterItem.min, filterItem.max);
                        filterView.setVisibility(View.GONE);
                        seekBarView.setVisibility(View.VISIBLE);
                    }

                    selectedFilter = filterItem;


                    // Choosing a filter always resets its strength to 100 and re-renders.
                    updateFilterSizeValue(filterItem.id, 100);
                }

                @Override
                public void onDoneClicked() {
                    if (filtersBottomSheet != null) {
                        filtersBottomSheet.dismiss();
                    }
                }

                @Override
                public void onCancelClicked() {
                    if (filtersBottomSheet != null) {
                        filtersBottomSheet.dismiss();
                    }
                }
            });

            if (seekBarView == null) {
                prepareSeekBarView();
            }
        }

        // The preview side is 250 pixels or the shorter media side, whichever is smaller: a
        // 180x320 entry gets 180.
        int square = 250; // 250x250 square
        int maxWidth = currentMedia.width;
        int maxHeight = currentMedia.height;

        int size = Math.min(square, maxWidth > maxHeight ? maxHeight : maxWidth);

        if (currentMedia.bitmap != null) {
            if (currentMedia.isVideo) {
                filterView.setBitmapPath(ImageLoader.generateThumbnail(currentMedia.bitmap, 1f, currentMedia.editedInfo.cropState.translateX, currentMedia.editedInfo.cropState.translateY, size, size));
            } else {
                filterView.setBitmapPath(ThumbnailUtils.extractThumbnail(originalBitmap, size, size));
            }
        }

        filterView.setSelectedPosition(filterIdValue);
        filterView.setVisibility(View.VISIBLE);

        if (currentMedia.isVideo && videoTimelineView != null) {
            videoPlayer.seekTo((long) (videoDuration * videoTimelineView.getLeftProgress()));
        }
    }

    /**
     * Stores the filter id and strength that the filterId and filterSize getters report, then asks
     * the GL thread to re-render.
     */
    private void updateFilterSizeValue(int id, int progress) {
        filterIdValue = id;
        filterSizeValue = progress;
        if (eglThread != null) eglThread.requestRender(true);
    }

    private SSHSeekBarView seekBarView;

    private float filterSizeValue;
    private int filterIdValue;

    /**
     * One seek bar serves several editors, picked by editMode. Value changes are sent live to the
     * matching field. Done stores the final value and reopens the panel that opened the slider,
     * and cancel goes through onBackPressed.
     */
    private void prepareSeekBarView() {
        seekBarView = new SSHSeekBarView(getParentActivity());
        seekBarView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        seekBarView.setSeekBarDelegate(value -> {
            switch (editMode) {
                case 105:
                    updatePhotoEditValue(selectedPhotoEditItem.id, value);
                    break;
                case 102:
                    if (selectedFilter != null) {
                        updateFilterSizeValue(selectedFilter.id, value);
                    }
                    break;
                case 106:
                    luxValue = value;
                    if (eglThread != null) eglThread.requestRender(true);
                    break;
            }
        });
        seekBarView.setOnActionClickedListener(new SSHSeekBarView.OnActionClickedListener() {
            @Override
            public void onDoneClicked() {
                switch (editMode) {
                    case 105:
                        // For mode 2 items the current tint intensities become the values back
                        // restores, and the colour panel reopens. Other items store the slider's
                        // progress on the item.
                        if (selectedPhotoEditItem.mode == 2) {
                            lastTintShadowsIntensity = tintShadowsIntensity;
                            lastTintHighlightsIntensity = tintHighlightsIntensity;
                            colorView.setVisibility(View.VISIBLE);
                        } else if (selectedPhotoEditItem.seekBarValue != null) {
                            selectedPhotoEditItem.seekBarValue.progress = seekBarView.getProgress();
                            photoEditView.updateSelectedFilter(selectedPhotoEditItem.id);
                            photoEditView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 102:
                        if (selectedFilter != null) {
                            selectedFilter.progress = seekBarView.getProgress();
                            filterView.updateSelectedFilter(selectedFilter.id);
                            filterView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 106:
                        lastLuxValue = luxValue;

                        // firstVisibleLuxFilter is cleared once lux is confirmed at any value
                        // other than 50.
                        if (firstVisibleLuxFilter && luxValue != 50) {
                            firstVisibleLuxFilter = false;
                        }
                }
                seekBarView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelClicked() {
                onBackPressed();
            }
        });
        seekBarView.setVisibility(View.GONE);
        containerView.addView(seekBarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.BOTTOM));
    }

    private int currentTintType;

    /**
     * Routes a slider value to the adjustment field for the given edit id. Id 5 sets the shadow or
     * highlight tint intensity depending on currentTintType. Unknown ids change nothing but still
     * trigger a render.
     */
    private void updatePhotoEditValue(int id, int value) {
        switch (id) {
            case 1:
                brightnessValue = value;
                break;
            case 2:
                contrastValue = value;
                break;
            case 3:
                warmthValue = value;
                break;
            case 4:
                saturationValue = value;
                break;
            case 5:
                if (currentTintType == 0) {
                    tintShadowsIntensity = value;
                } else {
                    tintHighlightsIntensity = value;
                }
                if (eglThread != null) eglThread.requestRender(true);
                break;
            case 6:
                fadeValue = value;
                break;
            case 7:
                highlightsValue = value;
                break;
            case 8:
                shadowsValue = value;
                break;
            case 9:
                vignetteValue = value;
                break;
            case 11:
                sharpenValue = value;
                break;
            default:
                break;
        }
        if (eglThread != null) eglThread.requestRender(true);
    }

    private float lastLuxValue;

    private Rect hitRect = new Rect();

    private int paintViewTouched;

    private KeyboardNotifier paintKeyboardNotifier;

    private float currentMediaScale = 1.0f;
    /**
     * Creates the paint view once per paint session at the scaled media size. It reuses the
     * overlay's existing drawing when there is one, otherwise an empty ARGB bitmap.
     */
    private void createPaintView() {
        if (photoPaintView == null) {

            int bitmapHeight = (int) (mediaContainer.getMeasuredHeight() * getPaintModeScale());
            int bitmapWidth = (int) (mediaContainer.getMeasuredWidth() * getPaintModeScale());

            Bitmap bitmap = paintingOverlay.getBitmap();
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            }
            MediaController.CropState cropState = new MediaController.CropState();
            int originalRotation = 0;

            // Reacts to keyboard height changes. A selected text entity is lifted above the
            // keyboard, the weight chooser and bottom bar are moved up, and the tabs and buttons
            // fade out while the keyboard is taller than 20 dp. A new change cancels the running
            // animation.
            paintKeyboardNotifier = new KeyboardNotifier(containerView, keyboardH -> {
                photoPaintView.keyboardVisible = paintKeyboardNotifier.keyboardVisible();
                containerView.invalidate();
                int h = Math.max(keyboardH, photoPaintView.getEmojiPadding(false));
                boolean needAnimation = photoPaintView.isCurrentText() && h > 0;
                // Example: screen 2340, keyboard 900, 80 dp as 240 and entity bottom 1500 give
                // 2340 - 900 - 240 - 1500 = -300, so the view moves up 300. Without text editing
                // the target is 0.
                translateY(!needAnimation ? 0 : (AndroidUtilities.displaySize.y - h - dp(80)) - photoPaintView.getSelectedEntityBottom());

                if (paintKeyboardAnimator != null) {
                    paintKeyboardAnimator.cancel();
                }

                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(animation -> {
                    if (photoPaintView != null) {
                        photoPaintView.overlayLayout.invalidate();
                    }
                });

                paintKeyboardAnimator = new AnimatorSet();
                // With a 900-pixel keyboard the weight chooser moves up 360 (900/2.5) and the
                // bottom bar up 780 (900 minus 40 dp at 120). The bar's offset is never positive.
                paintKeyboardAnimator.playTogether(
                        ObjectAnimator.ofFloat(photoPaintView.weightChooserView, View.TRANSLATION_Y, -h / 2.5f),
                        ObjectAnimator.ofFloat(photoPaintView.bottomLayout, View.TRANSLATION_Y,  Math.min(0, -h + AndroidUtilities.dp(40))),
                        ObjectAnimator.ofFloat(photoPaintView.tabsLayout, View.ALPHA, h > dp(20) ? 0.0f : 1.0f),
                        ObjectAnimator.ofFloat(photoPaintView.cancelButton, View.ALPHA, h > dp(20) ? 0.0f : 1.0f),
                        ObjectAnimator.ofFloat(photoPaintView.doneButton, View.ALPHA, h > dp(20) ? 0.0f : 1.0f),
                        animator
                    );
                paintKeyboardAnimator.setDuration(320);
                paintKeyboardAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                paintKeyboardAnimator.start();
                photoPaintView.updatePlusEmojiKeyboardButton();
            });
            int y = AndroidUtilities.displaySize.y - mainLayoutContainer.getMeasuredHeight();
            photoPaintView = new RubinoPhotoPaintView(getParentActivity(), getParentActivity(), currentAccount, bitmap, null, originalRotation, mediaEntities, null, cornerRadius, bitmapHeight, () -> {
                paintingOverlay.hideBitmap();
            }, null) {
                @Override
                protected void onOpenCloseStickersAlert(boolean open) {
                    // The video pauses while the sticker picker is open and resumes when it
                    // closes.
                    if (videoPlayer == null) {
                        return;
                    }
                    if (open) {
                        videoPlayer.pause();
                    } else {
                        videoPlayer.play();
                    }
                }

                @Override
                protected int getPKeyboardHeight() {
                    if (paintKeyboardNotifier != null) {
                        return paintKeyboardNotifier.getKeyboardHeight();
                    }
                    return 0;
                }


                @Override
                protected void onEmojiViewCloseByClick() {
                    if (paintKeyboardNotifier != null) {
                        paintKeyboardNotifier.awaitKeyboard();
                    }
                }

                @Override
                protected void updateKeyboard() {
                    if (paintKeyboardNotifier != null) {
                        paintKeyboardNotifier.fire();
                    }
                }

                @Override
                protected void didSetAnimatedSticker(RLottieDrawable drawable) {
                }

                @Override
                protected void onTextAdd() {
                }
            };
            containerView.addView(photoPaintView.getView(), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            // Done commits the drawing before leaving paint mode, because applyCurrentEditMode
            // reads from the paint view that the exit animation destroys.
            photoPaintView.setOnDoneButtonClickedListener(() -> {
                applyCurrentEditMode();
                switchToPaintMode(false);
            });

            photoPaintView.getCancelView().setOnClickListener(view -> switchToPaintMode(false));
            // The paint view starts offset by 126 dp down and 12 dp left, which is where the entry
            // animation in switchToPaintMode begins.
            photoPaintView.setOffsetTranslationY(AndroidUtilities.dp(126), 0, 0, false);
            photoPaintView.setOffsetTranslationX(-AndroidUtilities.dp(12));
        }

        if (photoPaintView != null) {
            photoPaintView.entitiesView.setClipChildren(true);
            photoPaintView.setClipChildren(true);
        }
    }

    private AnimatorSet paintKeyboardAnimator;
    private ValueAnimator translateYAnimator;
    private float translateViewY;

    /**
     * Animates the paint view's vertical offset from its current value to y over 320 ms. A running
     * animation is cancelled first, so the new one starts from wherever the old one stopped.
     */
    private void translateY(float y) {
        if (translateYAnimator != null) {
            translateYAnimator.cancel();
            translateYAnimator = null;
        }
        this.translateYAnimator = ValueAnimator.ofFloat(this.translateViewY, y);
        this.translateYAnimator.addUpdateListener(animation -> {
            translateViewY = (float) animation.getAnimatedValue();
            if (photoPaintView != null) {
                photoPaintView.translateY((int) translateViewY);
            }
            containerView.invalidate();
        });
        this.translateYAnimator.setDuration(320);
        this.translateYAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        this.translateYAnimator.start();
    }


    private boolean paintMode;
    private AnimatorSet animatorSet;

    private RubinoPhotoPaintView photoPaintView;

    /**
     * The animated argument is the requested paint mode. Entering builds the paint view, hides
     * every button and shrinks the media to getPaintModeScale. Leaving restores the normal buttons
     * and scales back to 1. It returns at once when already in that mode or while another
     * animation runs, and entry is refused while isLoading is true.
     */
    private void switchToPaintMode(boolean animated) {
        if (animated == paintMode || animatorSet != null) return;

        if (isLoading && animated) return;
        paintMode = animated;
        if (paintMode) {
            createPaintView();
            buttonView1.setVisibility(View.GONE);
            buttonView2.setVisibility(View.GONE);
            closeImageView.setVisibility(View.GONE);
        } else {
            closeImageView.setVisibility(View.VISIBLE);
            buttonView1.setVisibility(View.VISIBLE);
            buttonView2.setVisibility(View.GONE);
        }
        animatorSet = new AnimatorSet();
        float endScale = animated ? getPaintModeScale() : 1.0f;
        ValueAnimator animatorScale = ValueAnimator.ofFloat(currentMediaScale, endScale);
        animatorScale.addUpdateListener(valueAnimator -> {
            currentMediaScale = (float) valueAnimator.getAnimatedValue();
            mediaContainer.requestLayout();
        });

        ValueAnimator animatorY;
        ValueAnimator animatorX;

        // Entering slides the paint view's offset from (-12 dp, 126 dp) to zero; leaving runs the
        // same path in reverse, starting from the current vertical offset.
        if (animated) {
            animatorY = ValueAnimator.ofFloat(AndroidUtilities.dp(126), 0);
            animatorX = ValueAnimator.ofFloat(-AndroidUtilities.dp(12), 0);
        } else {
            animatorY = ValueAnimator.ofFloat(photoPaintView.getOffsetTranslationY(), AndroidUtilities.dp(126));
            animatorX = ValueAnimator.ofFloat(0, -AndroidUtilities.dp(12));
            containerView.invalidate();
        }
        animatorY.addUpdateListener(valueAnimator -> {
            photoPaintView.setOffsetTranslationY((float) valueAnimator.getAnimatedValue(), 0, 0, false);
        });
        animatorX.addUpdateListener(valueAnimator -> {
            photoPaintView.setOffsetTranslationX((float) valueAnimator.getAnimatedValue());
        });
        photoPaintView.onAnimationStateChanged(true);

        final float finalEndScale = endScale;
        final boolean finalAnimated = animated;
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // While painting the media is centred in its parent. After leaving, the end and
                // cancel handlers move it back to top-centre.
                if (finalAnimated) {
                    ((FrameLayout.LayoutParams) mediaContainer.getLayoutParams()).gravity = Gravity.CENTER;
                } else {
                    paintingOverlay.showAll();
                    photoPaintView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!paintMode) {
                    ((FrameLayout.LayoutParams) mediaContainer.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
                currentMediaScale = finalEndScale;
                mediaContainer.requestLayout();
                animatorSet = null;
                photoPaintView.onAnimationStateChanged(false);
                // End and cancel do the same work. Entering initialises the paint view and hides
                // the overlay's entities; leaving shuts the paint view down, removes it and clears
                // the field. photoPaintView can only be null again after such an exit.
                paintKeyboardNotifier.ignore(finalAnimated);
                if (finalAnimated) {
                    photoPaintView.init();
                    paintingOverlay.hideEntities();
                } else {
                    photoPaintView.shutdown();
                    try {
                        containerView.removeView(photoPaintView.getView());
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                    photoPaintView = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (!paintMode) {
                    ((FrameLayout.LayoutParams) mediaContainer.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
                currentMediaScale = finalEndScale;
                mediaContainer.requestLayout();
                animatorSet = null;
                photoPaintView.onAnimationStateChanged(false);
                paintKeyboardNotifier.ignore(finalAnimated);
                if (finalAnimated) {
                    photoPaintView.init();
                    paintingOverlay.hideEntities();
                } else {
                    paintingOverlay.showAll();
                    photoPaintView.shutdown();
                    try {
                        containerView.removeView(photoPaintView.getView());
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                    photoPaintView = null;
                }
            }
        });
        animatorSet.playTogether(
                animatorScale,
                animatorY,
                animatorX
        );
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    /**
     * Largest scale that fits the original size in the media frame minus 126 dp at the bottom.
     * Example: a 1080x1920 frame, 126 dp as 378 pixels and a 1080x1920 original give min(1,
     * 1542/1920) = 0.803.
     */
    private float getPaintModeScale() {
        int bitmapHeight = mediaContainer.getMeasuredHeight() - AndroidUtilities.dp(126);
        return Math.min(mediaContainer.getMeasuredWidth() / (float) originalWidth, bitmapHeight / (float) originalHeight);
    }

    private final Object lock;

    @Override
    public boolean shouldShowOriginal() {
        return showOriginal;
    }

    /**
     * The shadows slider is mapped to 1 plus 0.55 per 100: 0 gives 1.0, 100 gives 1.55, and -100
     * would give 0.45.
     */
    @Override
    public float getShadowsValue() {
        return (100 + shadowsValue * 0.55f) / 100.0f;
    }

    /**
     * Highlights use the same form with 0.75, so 100 gives 1.75 and 0 stays at 1.0.
     */
    @Override
    public float getHighlightsValue() {
        return (100 + highlightsValue * 0.75f) / 100.0f;
    }

    @Override
    public float getLuxValue() {
        return luxValue / 100.0f;
    }

    @Override
    public float getBrightnessValue() {
        return brightnessValue / 100.0f;
    }

    /**
     * Contrast 0 gives 1.0, and each 100 adds 0.3: 100 gives 1.3.
     */
    @Override
    public float getContrastValue() {
        return 1.0f + (contrastValue / 100.0f * 0.3f);
    }

    @Override
    public float getWarmthValue() {
        return warmthValue / 100.0f;
    }

    @Override
    public int filterId() {
        return filterIdValue;
    }

    @Override
    public float filterSize() {
        return filterSizeValue / 100.0f;
    }

    @Override
    public float getVignetteValue() {
        return vignetteValue / 100.0f;
    }

    /**
     * Sharpen never falls to zero: 0 gives 0.11 and 100 gives 0.71.
     */
    @Override
    public float getSharpenValue() {
        return 0.11f + (sharpenValue / 100.0f * 0.6f);
    }

    @Override
    public float getFadeValue() {
        return fadeValue / 100.0f;
    }

    /**
     * With no highlight tint colour the intensity is reported as 0. Otherwise 75 maps to 1.0 and
     * the default 50 to about 0.667.
     */
    @Override
    public float getTintHighlightsIntensityValue() {
        if (tintHighlightsColor == 0) {
            return 0;
        }
        return tintHighlightsIntensity / 75.0f;
    }

    @Override
    public float getTintShadowsIntensityValue() {
        if (tintShadowsColor == 0) {
            return 0;
        }
        return tintShadowsIntensity / 75.0f;
    }

    /**
     * Positive saturation is boosted by 5%: 50 gives 1 + 0.525 = 1.525, while -50 gives 0.5.
     */
    @Override
    public float getSaturationValue() {
        float value = saturationValue / 100.0f;
        if (value > 0) {
            value *= 1.05f;
        }
        return (1.0f + value);
    }

    @Override
    public int getTintHighlightsColor() {
        return tintHighlightsColor;
    }

    @Override
    public int getTintShadowsColor() {
        return tintShadowsColor;
    }

    @Override
    public int getBlurType() {
        return blurType;
    }

    @Override
    public float getWhiteSurfaceAlphaSize() {
        return whiteSurfaceAlphaSize;
    }

    @Override
    public float getBlurExcludeSize() {
        return blurExcludeSize;
    }

    @Override
    public float getBlurExcludeBlurSize() {
        return blurExcludeBlurSize;
    }

    @Override
    public float getBlurAngle() {
        return blurAngle;
    }

    @Override
    public Point getBlurExcludePoint() {
        return blurExcludePoint;
    }

    /**
     * The single entry this editor changes in place, from the UI thread and from background Rx
     * work. The post screen receives a copy of it.
     */
    private final RGHMediaHelper.PhotoEntry currentMedia;

    private float shadowsValue;
    private float highlightsValue;
    private float luxValue;
    private float brightnessValue;
    private float contrastValue;
    private float warmthValue;
    private float fadeValue;
    private float vignetteValue;
    private float sharpenValue;

    private int lastTintShadowsColor;
    private int lastTintHighlightsColor;
    private int lastTintShadowsIntensity;
    private int lastTintHighlightsIntensity;

    private int tintHighlightsColor;
    private int tintShadowsColor;
    private int tintHighlightsIntensity;
    private int tintShadowsIntensity;
    private boolean showOriginal;
    private int blurType;
    private float blurAngle;
    private float blurExcludeSize;
    private Point blurExcludePoint;
    private float blurExcludeBlurSize;
    private float whiteSurfaceAlphaSize;

    private float saturationValue;
    private SSHPhotoEditView photoEditView;
    private SSHPhotoEditColorView colorView;

    @Override
    public String getName() {
        return "AddPost";
    }

    @Override
    public boolean needExtraStatusSpace() {
        return true;
    }

    private boolean muteVideo;

    private boolean keepScreenOnFlagSet;
    /**
     * Volatile because it is written from the GL thread and read on the main thread when the first
     * frame shows the texture.
     */
    private volatile boolean visible = false;

    private SSHFilterGLThread eglThread;

    private int videoFramerate;
    private float videoDuration;
    private int bitrate;
    /**
     * The one corner radius used for the outline clip, the edit-mode border and the paint view.
     */
    private final int cornerRadius = AndroidUtilities.dp(16);
    private int originalBitrate;

    private int resultWidth = 1;
    private int resultHeight = 1;

    /**
     * Start at 1, so getPaintModeScale has a non-zero divisor until a real size is read from the
     * entry or the player.
     */
    private int originalWidth = 1;
    private int originalHeight = 1;

    private int translateX;
    private int translateY;
    private float scale;

    private VideoPlayer videoPlayer;
    private float videoCutStart;
    private float videoCutEnd;
    private int videoTimeLineSwipeX;

    private SSHLoadingDotsDrawable loading;

    /**
     * Height fractions read by the custom onMeasure methods; animations change them and request a
     * layout.
     */
    private float currentTimelineRatioSize;
    private float currentMediaRatioSize = 1f;

    /**
     * Entities placed in the paint view. They are given to the overlay and the paint view and
     * replaced when a paint session is committed.
     */
    ArrayList<VideoEditedInfo.MediaEntity> mediaEntities = new ArrayList<>();

    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean firstVisibleLuxFilter = true;

    private float getVideoDuration() {
        if (videoPlayer == null) {
            return 0;
        }
        return videoPlayer.getDuration();
    }

    private float getCurrentVideoPosition() {
        if (videoPlayer == null) {
            return 0;
        }
        return videoPlayer.getCurrentPosition();
    }

    /**
     * Reel limit in milliseconds, the same unit as videoDuration in every comparison.
     */
    public int getMaxVideoDuration() {
        return RubinoConstants.MaxReelDurationInSecond * 1000;
    }

    /**
     * Backs up the wait for a cover frame. On its first run with a GL thread it forces one more
     * render and reschedules itself 500 ms later. The next run, or any run without a GL thread,
     * finishes directly, so a request completes about one second after it is made even if no frame
     * arrives.
     */
    private final Runnable finishVideoEditingWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!finishVideoEditing) return;
            if (eglThread == null || finishVideoEditingRenderForced) {
                completeVideoEditing();
                return;
            }
            finishVideoEditingRenderForced = true;
            eglThread.requestRender(true, true, true);
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };
    private boolean finishVideoEditingRenderForced;
    private boolean finishVideoEditing = false;

    /**
     * Runs about every 17 ms while playing and moves the timeline with the player, unless the user
     * is dragging. Reaching the right trim handle jumps back to the left one, so playback loops
     * inside the trimmed range.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoPlayer != null && videoTimelineView != null && !videoTimelineView.isDragging()) {
                float progress = getCurrentVideoPosition() / getVideoDuration();

                if (progress >= videoTimelineView.getRightProgress()) {
                    videoTimelineView.setProgress(videoTimelineView.getLeftProgress());
                    videoPlayer.seekTo((long) (videoTimelineView.getLeftProgress() * getVideoDuration()));
                    containerView.invalidate();
                } else {
                    videoTimelineView.setProgress(progress);
                }

                if (videoInfoView != null) {
                    videoInfoView.updateCurrentTime();
                }
            }
            if (isPlaying) {
                AndroidUtilities.runOnUIThread(updateProgressRunnable, 17);
            }
        }
    };

    /**
     * Shows a play/pause button and the time label above the timeline. Both are refreshed from the
     * fragment's player and trim handles.
     */
    private class VideoInfoView extends FrameLayout {

        private final TextView timeTextView;
        private final ImageView playPauseButton;

        private int[] videoPlayerCurrentTime = new int[2];
        private int[] videoPlayerTotalTime = new int[2];
        private boolean isDragging;

        public VideoInfoView(@NonNull Context context) {
            super(context);
            playPauseButton = new ImageView(context);
            playPauseButton.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(32), ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_rubinoDarkIconBackground), (int) (255 * 0.7f))));
            playPauseButton.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(10), AndroidUtilities.dp(10), AndroidUtilities.dp(10));
            addView(playPauseButton, LayoutHelper.createFrame(32, 32, Gravity.LEFT | Gravity.CENTER_VERTICAL, 8, 8, 0, 0));

            playPauseButton.setOnClickListener((v) -> {
                toggleVideoPlayer();
            });

            timeTextView = ViewHelper.createTextViewGrayRubino(context, 14, false);
            timeTextView.setMaxLines(1);
            addView(timeTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 8, 0, 0));
            updatePlayPauseIcon();
        }

        private void updatePlayPauseIcon() {
            if (!isPlaying) {
                playPauseButton.setImageResource(R.drawable.ic_vod_play);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_vod_pause);
            }
        }

        /**
         * With a visible timeline and progress above zero, times are taken relative to the trimmed
         * range. Example: a 30000 ms clip, handles 0.2 and 0.7 and progress 0.5 give 9000 of 15000
         * ms and the label 00:09 / 00:15. Otherwise the raw player position and duration are used.
         */
        private void updateCurrentTime() {

            Arrays.fill(videoPlayerCurrentTime, 0);
            Arrays.fill(videoPlayerTotalTime, 0);
            if (videoPlayer != null) {
                long timeDiff = Math.max(0, videoPlayer.getCurrentPosition());
                long totalDuration = Math.max(0, videoPlayer.getDuration());

                if (videoTimelineView != null && videoTimelineView.getVisibility() == View.VISIBLE && videoTimelineView.getProgress() > 0) {
                    timeDiff = (long) ((videoTimelineView.getProgress() - videoTimelineView.getLeftProgress()) * totalDuration);
                    totalDuration = Math.round(totalDuration * (videoTimelineView.getRightProgress() - videoTimelineView.getLeftProgress()));
                    // A position past the trimmed length is clamped to it, so the label never
                    // shows more elapsed time than the total.
                    if (timeDiff > totalDuration) {
                        timeDiff = totalDuration;
                        totalDuration = timeDiff;
                    }
                }
                // Elapsed time rounds down to whole seconds and the total rounds up, so 14.2 s of
                // 14.6 s shows as 00:14 / 00:15.
                timeDiff /= 1000;
                totalDuration = (long) Math.ceil(totalDuration / 1000f);
                videoPlayerCurrentTime[0] = (int) (timeDiff / 60);
                videoPlayerCurrentTime[1] = (int) (timeDiff % 60);
                videoPlayerTotalTime[0] = (int) (totalDuration / 60);
                videoPlayerTotalTime[1] = (int) (totalDuration % 60);
            }

            String currentText;
            // Minute counts of 60 or more switch to hours, minutes and seconds: 75 minutes 5
            // seconds gives 01:15:05.
            if (videoPlayerCurrentTime[0] >= 60) {
                currentText = format(videoPlayerCurrentTime[0] / 60, videoPlayerCurrentTime[0] % 60, videoPlayerCurrentTime[1]);
            } else {
                currentText = format(videoPlayerCurrentTime[0], videoPlayerCurrentTime[1]);
            }
            String totalText;
            if (videoPlayerTotalTime[0] >= 60) {
                totalText = format(videoPlayerTotalTime[0] / 60, videoPlayerTotalTime[0] % 60, videoPlayerTotalTime[1]);
            } else {
                totalText = format(videoPlayerTotalTime[0], videoPlayerTotalTime[1]);
            }
            if (isDragging) {
                timeTextView.setText(totalText);
            } else {
                timeTextView.setText(currentText + " / " + totalText);
            }
        }

        /**
         * Writes each field as two digits; any value of 100 or more is shown as 99.
         */
        private String format(int h, int m, int s) {
            char[] chars = new char[8];
            chars[0] = (char) ('0' + (h >= 100 ? 99 : h) / 10);
            chars[1] = (char) ('0' + (h >= 100 ? 99 : h) % 10);
            chars[2] = ':';
            chars[3] = (char) ('0' + (m >= 100 ? 99 : m) / 10);
            chars[4] = (char) ('0' + (m >= 100 ? 99 : m) % 10);
            chars[5] = ':';
            chars[6] = (char) ('0' + (s >= 100 ? 99 : s) / 10);
            chars[7] = (char) ('0' + (s >= 100 ? 99 : s) % 10);
            return new String(chars);
        }

        private String format(int m, int s) {
            char[] chars = new char[5];
            chars[0] = (char) ('0' + (m >= 100 ? 99 : m) / 10);
            chars[1] = (char) ('0' + (m >= 100 ? 99 : m) % 10);
            chars[2] = ':';
            chars[3] = (char) ('0' + (s >= 100 ? 99 : s) / 10);
            chars[4] = (char) ('0' + (s >= 100 ? 99 : s) % 10);
            return new String(chars);
        }

        /**
         * While a trim handle is dragged the label turns yellow and shows only the trimmed total;
         * releasing it returns to the grey elapsed / total text.
         */
        public void setIsDragging(boolean isDragging) {
            this.isDragging = isDragging;
            if (isDragging) {
                timeTextView.setTextColor(Theme.getColor(Theme.key_color_yellow));
            } else {
                timeTextView.setTextColor(Theme.getColor(Theme.key_dialogTextGray3));
            }
            updateCurrentTime();
        }
    }
}
