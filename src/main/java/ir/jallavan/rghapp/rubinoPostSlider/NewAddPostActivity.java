/*
 * Chooses the media for a new post, in one of two modes fixed at construction. In post mode a
 * camera view fills the screen and a gallery view lies above it, hidden. The camera's bottom-left
 * button opens the gallery, and the first gallery photo becomes that button's image. A pick is
 * copied, given a decoded bitmap and a thumbnail, made into a sending draft and opened in the post
 * composer. In picker mode only the gallery is built, and a pick goes to the gallery picker
 * delegate before the fragment closes.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.ui.RubinoCameraFragment;
import ir.jallavan.rubinonew.ui.RubinoCreateFragment;
import ir.jallavan.rubinonew.ui.RubinoGalleryFragment;
import ir.jallavan.rubinonew.ui.RubinoPostCreateActivity;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.RubinoCameraTypeItem;

import org.melriria.messenger.FileLog;
import org.melriria.messenger.MediaController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

import syviRel.ServiceLocator;

/**
 * Picks the media of a new post. In post mode (no argument) it shows the camera, whose gallery
 * button opens the device gallery; a picked photo or video goes on to the post composer. In
 * cover-picker mode ({@link #MODE_GALLERY_PICKER}) it shows only the photos of the gallery and
 * hands the picked one to the gallery picker delegate, then closes.
 */
public class NewAddPostActivity extends BaseFragment {

    public static final int MODE_POST = 0;
    public static final int MODE_GALLERY_PICKER = 1;

    public interface GalleryPickerDelegate {
        void onPhotoPicked(RGHMediaHelper.PhotoEntry photoEntry);
    }

    /**
     * Fixed for the fragment's life; showGallery and onBackPressed check it, so picker mode never
     * switches views.
     */
    private final int mode;
    private RubinoCameraFragment cameraFragment;
    private RubinoGalleryFragment galleryFragment;
    private RubinoCreateFragment.Delegate delegate;
    private GalleryPickerDelegate galleryPickerDelegate;
    /**
     * True while the gallery covers the camera. Picker mode sets it true at once and leaves it so.
     */
    private boolean galleryShown;

    public NewAddPostActivity() {
        this(MODE_POST);
    }

    public NewAddPostActivity(int mode) {
        this.mode = mode;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    /** Hears how far the gallery covers the screen: 0 with the camera shown, 1 with the gallery. */
    public void setDelegate(RubinoCreateFragment.Delegate delegate) {
        this.delegate = delegate;
    }

    public void setGalleryPickerDelegate(GalleryPickerDelegate delegate) {
        this.galleryPickerDelegate = delegate;
    }

    /**
     * Built lazily and kept, so the fragment created here is the one createView lays out and the
     * lifecycle methods forward to.
     */
    public RubinoCameraFragment getAddPostRubinoCameraFragment() {
        if (cameraFragment == null) {
            cameraFragment = new RubinoCameraFragment(true, null);
        }
        return cameraFragment;
    }

    @Override
    public View createView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Color.BLACK);
        fragmentView = frameLayout;

        galleryFragment = new RubinoGalleryFragment();
        galleryFragment.setInitTypeForGallery(RubinoCameraTypeItem.RubinoCameraTypeEnum.post);
        galleryFragment.setParentLayout(getParentLayout());
        galleryFragment.setLayoutDelegate(new RubinoGalleryFragment.AddPostGridLayoutDelegate() {
            @Override
            public void onGalleryLoaded(ArrayList<RGHMediaHelper.PhotoEntry> photos) {
                // The empty-list and null checks guard against an empty gallery. The first photo
                // only becomes the button image if the camera exists, which in picker mode it does
                // not.
                if (cameraFragment != null && !photos.isEmpty() && photos.get(0) != null) {
                    cameraFragment.setLeftBottomImage(photos.get(0).path, v -> showGallery(true));
                }
            }

            @Override
            public void onItemClicked(RGHMediaHelper.PhotoEntry photoEntry) {
                if (photoEntry != null) {
                    onPicked(photoEntry);
                }
            }

            @Override
            public void onCameraClicked() {
                showGallery(false);
            }
        });
        // The gallery view is built in both modes, so galleryFragment.fragmentView is non-null
        // before either branch adds it.
        galleryFragment.createView(context);

        if (mode == MODE_GALLERY_PICKER) {
            frameLayout.addView(galleryFragment.fragmentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            galleryFragment.loadGalleryPhotosAlbums(true, false);
            galleryShown = true;
        } else {
            RubinoCameraFragment camera = getAddPostRubinoCameraFragment();
            camera.setInitTypeForCamera(RubinoCameraTypeItem.RubinoCameraTypeEnum.post);
            camera.setParentLayout(getParentLayout());
            camera.createView(context);
            // An empty path is shown until onGalleryLoaded supplies the first photo, but the
            // button opens the gallery from the start.
            camera.setLeftBottomImage("", v -> showGallery(true));
            frameLayout.addView(camera.fragmentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            // Added after the camera, so the gallery draws on top of it when made visible.
            frameLayout.addView(galleryFragment.fragmentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            galleryFragment.fragmentView.setVisibility(View.GONE);
            galleryFragment.loadGalleryPhotosAlbums(true, true);
        }
        return fragmentView;
    }

    private void showGallery(boolean show) {
        // Returning when the state is unchanged prevents a second pause or resume of the camera.
        if (mode == MODE_GALLERY_PICKER || galleryFragment == null || galleryShown == show) {
            return;
        }
        galleryShown = show;
        galleryFragment.fragmentView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (cameraFragment != null) {
            if (show) {
                // While the gallery hides the camera, any recording is stopped and the camera is
                // paused.
                cameraFragment.stopCameraRecording();
                cameraFragment.onPause();
            } else {
                cameraFragment.onResume();
            }
        }
        if (delegate != null) {
            // Progress is 1 with the gallery shown and 0 with the camera shown.
            delegate.setMenuBackgroundProgress(show ? 1f : 0f);
        }
    }

    private void onPicked(RGHMediaHelper.PhotoEntry photoEntry) {
        // In picker mode the entry is handed over unchanged, with no bitmap decoded, and the
        // fragment closes.
        if (mode == MODE_GALLERY_PICKER) {
            if (galleryPickerDelegate != null) {
                galleryPickerDelegate.onPhotoPicked(photoEntry);
            }
            finishFragment();
            return;
        }
        // prepareEntry writes bitmap and thumbBitmap onto the copy, so the gallery's own entry
        // stays unchanged.
        RGHMediaHelper.PhotoEntry entry = photoEntry.copy();
        prepareEntry(entry);
        String profileId = ServiceLocator.getInstance(currentAccount).getRubinoCore().getMyCurrentProfileId();
        // The draft is a Simple post tied to the current Rubino profile of this account.
        presentFragment(new RubinoPostCreateActivity(RubinoDraftManager.getInstance(currentAccount).createSendingPost(entry, PostTypeEnum.Simple, profileId)));
    }

    /** Reads a video's facts and gives the entry the thumbnail the composer shows. */
    private static void prepareEntry(RGHMediaHelper.PhotoEntry entry) {
        Bitmap frame = null;
        if (entry.isVideo) {
            MediaController.setMediaInfo(entry);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(entry.path);
                // The frame at time 0 becomes the source of the thumbnail. If reading fails, it
                // stays null and no thumbnail is set.
                frame = retriever.getFrameAtTime(0);
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                // Release runs even after a failure, and any error from release itself is dropped.
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The image is decoded at reduced size so its longer side is near 1920. A 4000x3000
            // photo gives 4000/1920 = 2, which halves it. A 1080-wide photo gives 0, which becomes
            // 1, so it is not reduced. BitmapFactory rounds other values down to a power of two.
            options.inSampleSize = Math.max(1, Math.max(entry.width, entry.height) / 1920);
            entry.bitmap = BitmapFactory.decodeFile(entry.path, options);
            frame = entry.bitmap;
        }
        if (frame != null) {
            // A 300x300 centre crop of the frame, for both photos and videos.
            entry.thumbBitmap = ThumbnailUtils.extractThumbnail(frame, 300, 300);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the camera only when the gallery is not covering it, matching the state
        // showGallery left.
        if (cameraFragment != null && !galleryShown) {
            cameraFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        if (cameraFragment != null) {
            cameraFragment.onPause();
        }
        if (galleryFragment != null) {
            galleryFragment.onPause();
        }
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // In post mode with the gallery open, Back returns to the camera, and false keeps the
        // fragment. Otherwise true lets it close.
        if (mode == MODE_POST && galleryShown) {
            showGallery(false);
            return false;
        }
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // Both child fragments are destroyed before the base fragment.
        if (cameraFragment != null) {
            cameraFragment.onFragmentDestroy();
        }
        if (galleryFragment != null) {
            galleryFragment.onFragmentDestroy();
        }
        super.onFragmentDestroy();
    }
}
