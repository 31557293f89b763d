package org.melriria.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.VideoEditedInfo;
import org.melriria.tgnet.TLRPC;

/**
 * Shows one photo of a message full screen, over the parent activity. A tap anywhere closes it.
 */
public class PhotoViewer {

    private static volatile PhotoViewer instance;

    private Activity parentActivity;
    private Dialog dialog;

    public static PhotoViewer getInstance() {
        PhotoViewer localInstance = instance;
        if (localInstance == null) {
            synchronized (PhotoViewer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PhotoViewer();
                }
            }
        }
        return localInstance;
    }

    /** Where a photo sits on screen, as the screen that opened the viewer reports it. */
    public static class PlaceProviderObject {
        public ImageReceiver imageReceiver;
        public int viewX;
        public int viewY;
        public View parentView;
        public ImageView animatingImageView;
        public Bitmap thumb;
        public int radius;
        public int clipTopAddition;
    }

    /** The screen that opened the viewer: it tells where the shown photo is in its list. */
    public interface PhotoViewerProvider {
        PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview);
    }

    /** A provider that knows no place; screens override what they need. */
    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
        @Override
        public PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview) {
            return null;
        }
    }

    /** What the editor has drawn on a photo or video: the paint layers and their entities. */
    public static class EditState {
        public String paintPath;
        public String croppedPaintPath;
        public ArrayList<VideoEditedInfo.MediaEntity> mediaEntities;
        public ArrayList<VideoEditedInfo.MediaEntity> croppedMediaEntities;
        public long averageDuration;
    }

    public void setParentActivity(Activity activity) {
        if (parentActivity == activity) {
            return;
        }
        closePhoto();
        parentActivity = activity;
    }

    /**
     * Called when the screen that uses the viewer pauses or resumes: while no photo is showing the
     * viewer lets go of its activity, and the next {@link #setParentActivity} binds it again.
     */
    public void invalidateParentActivity() {
        if (!isVisible()) {
            parentActivity = null;
        }
    }

    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Opens the biggest photo of {@code messageObject} full screen. Returns false when there is no
     * parent activity or no picture to show.
     */
    public boolean openPhoto(MessageObject messageObject, long dialogId, long mergeDialogId, int topicId, PhotoViewerProvider provider, boolean fullScreenVideo) {
        if (parentActivity == null || parentActivity.isFinishing() || messageObject == null) {
            return false;
        }
        Bitmap bitmap = decodePhoto(messageObject);
        PlaceProviderObject place = provider != null ? provider.getPlaceForPhoto(messageObject, null, 0, true) : null;
        if (bitmap == null && place != null) {
            bitmap = place.thumb;
        }
        if (bitmap == null) {
            return false;
        }
        closePhoto();

        FrameLayout container = new FrameLayout(parentActivity);
        container.setBackgroundColor(Color.BLACK);
        ImageView imageView = new ImageView(parentActivity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        container.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOnClickListener(v -> closePhoto());

        dialog = new Dialog(parentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container);
        dialog.setOnDismissListener(d -> { if (dialog == d) { dialog = null; } });
        dialog.show();
        return true;
    }

    public void closePhoto() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The widest size of the message's photo that carries its bytes. */
    private static Bitmap decodePhoto(MessageObject messageObject) {
        if (messageObject.photoThumbs == null) {
            return null;
        }
        TLRPC.PhotoSize best = null;
        for (int a = 0; a < messageObject.photoThumbs.size(); a++) {
            TLRPC.PhotoSize size = messageObject.photoThumbs.get(a);
            if (size != null && size.bytes != null && size.bytes.length > 0 && (best == null || size.w > best.w)) {
                best = size;
            }
        }
        return best == null ? null : BitmapFactory.decodeByteArray(best.bytes, 0, best.bytes.length);
    }
}
