/*
 * Checks the reel path end to end under Robolectric against one local social API server: the
 * gallery's video is picked, its sound is turned off in the reel editor, a camera-roll photo
 * becomes its cover, and the reel is shared. The shadow media extractor is given a picture track
 * and a sound track of known sizes for the video's path, so the uploaded file's byte count shows
 * which tracks were sent. Three small helpers find the video's gallery cell, the cover in the
 * composer strip and the editor's visible button frame; the first returns null until its view
 * exists, which lets the waits poll on it.
 */
package ir.jallavan.rubinonew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaFormat;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import ir.jallavan.rubinonew.ui.RubinoCameraFragment.CameraSurfaceView;
import ir.jallavan.rubinonew.ui.cells.RubinoCaptionAndPhotoCell;
import ir.jallavan.rubinonew.ui.cells.RubinoGalleryCell;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import java.net.URL;
import ir.jallavan.rghapp.rubinoPostSlider.NewAddPostActivity;
import org.melriria.ui.Components.BackupImageView;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ReelJobsTest {

    /**
     * Created once for the class and stopped after it.
     */
    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // "rubino.url" has to be set before the session is built in the test.
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The gallery's cell of a video. */
    private static RubinoGalleryCell videoCell(android.view.View screen) {
        // Any gallery cell serves to reach the grid, its parent. The grid's children are then
        // scanned in order, and the first one whose photo entry is a video is returned. The result
        // is null when no cell exists yet or none is a video, so the caller's wait keeps polling.
        RubinoGalleryCell cell = SocialSession.find(screen, RubinoGalleryCell.class);
        ViewGroup grid = cell == null ? null : (ViewGroup) cell.getParent();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof RubinoGalleryCell && ((RubinoGalleryCell) grid.getChildAt(i)).getPhotoEntry().isVideo) {
                return (RubinoGalleryCell) grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The reel's cover in the composer's media strip. */
    private static android.view.View coverOf(RubinoPostCreateActivity compose) {
        // The strip is the RecyclerListView inside the composer's caption-and-photo cell. Its
        // first laid-out child is taken as the reel's cover.
        ViewGroup strip = SocialSession.find(SocialSession.find(compose.screenView, RubinoCaptionAndPhotoCell.class), org.melriria.ui.Components.RecyclerListView.class);
        return strip.getChildAt(0);
    }

    /** The last shown child frame of the editor's layout: the buttons of the mode it is in. */
    private static ViewGroup lastShownFrame(ViewGroup layout) {
        // Children are scanned from last to first, so the visible FrameLayout drawn on top is the
        // one returned; the result is null if no child frame is visible.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (layout.getChildAt(i).getVisibility() == android.view.View.VISIBLE && layout.getChildAt(i) instanceof android.widget.FrameLayout) {
                return (ViewGroup) layout.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The reel kind's gallery lists the videos; the picked one is muted in the reel
     * editor, gets a photo of the camera roll as cover on the cover screen, and the shared reel
     * (sent without its sound, with that cover) shows on the profile's page.
     */
    @Test
    public void videoPickedForAReelIsMutedCoveredAndPosted() throws Exception {
        SocialSession session = new SocialSession("reel-user", "reel_maker");
        TestMediaStore store = TestMediaStore.install();
        // The red 720x1280 photo is the one later picked from the camera roll as the cover.
        store.addPhoto(session.activity.getCacheDir(), "sunset", 720, 1280, android.graphics.Color.RED);
        String video = store.addVideo(session.activity.getCacheDir(), "waves", 720, 1280, 8000);
        // The formats are H.264 video at 720x1280 and AAC audio at 44100 Hz with two channels, the
        // two tracks of the video's file.
        MediaFormat picture = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // The picture track is 3000 bytes and the sound track 1000 bytes; the final check depends
        // on these sizes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), picture, new byte[3000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), sound, new byte[1000]);

        SocialSession.tapMyPageMenu(session.activity, "New post");
        RubinoCreateFragment create = session.waitForTop(RubinoCreateFragment.class);
        SocialSession.waitUntil(() -> SocialSession.find(create.screenView, CameraSurfaceView.class) != null);
        ViewGroup camera = (ViewGroup) SocialSession.find(create.screenView, CameraSurfaceView.class).getParent();
        // Tapping the fifth child of the camera surface's parent opens the gallery, the same step
        // the photo test takes.
        SocialSession.tap(camera.getChildAt(4));
        // Both checks are needed: a gallery can exist with only the photo's cell, and a video cell
        // may exist before it is shown.
        SocialSession.waitUntil(() -> videoCell(create.screenView) != null && videoCell(create.screenView).isShown());
        SocialSession.tap(videoCell(create.screenView));

        ReelEditFragment edit = session.waitForTop(ReelEditFragment.class);
        SocialSession.waitUntil(() -> SocialSession.find(edit.screenView, "Edit video") != null);
        // "Edit video" switches the editor into its editing mode; the timeline view is found only
        // after this tap.
        SocialSession.tap(SocialSession.find(edit.screenView, "Edit video"));
        ViewGroup timeline = (ViewGroup) SocialSession.find(edit.screenView, RubinoVideoTimelinePlayView.class).getParent();
        // The third child of the timeline's parent is tapped, and the label disappearing shows the
        // editor has changed mode. After this step the sent file holds only the picture track, as
        // the final check shows.
        SocialSession.tap(timeline.getChildAt(2));
        SocialSession.waitUntil(() -> SocialSession.find(edit.screenView, "Edit video") == null);
        // The editor screen's first child holds the mode frames, and the first button of the
        // visible one leads on to the composer.
        SocialSession.tap(lastShownFrame((ViewGroup) ((ViewGroup) edit.screenView).getChildAt(0)).getChildAt(0));
        RubinoPostCreateActivity compose = session.waitForTop(RubinoPostCreateActivity.class);
        SocialSession.tap(coverOf(compose));
        // The cover screen is kept because its image view is checked after the camera-roll screen
        // closes.
        RubinoCreateCoverFragment cover = session.waitForTop(RubinoCreateCoverFragment.class);
        session.tap("Add from camera roll");
        NewAddPostActivity cameraRoll = session.waitForTop(NewAddPostActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(cameraRoll.screenView, RubinoGalleryCell.class) != null);
        SocialSession.tap(SocialSession.find(cameraRoll.screenView, RubinoGalleryCell.class));
        session.waitForTop(RubinoCreateCoverFragment.class);
        // A non-null bitmap in the cover's image receiver means the picked photo has loaded as the
        // cover.
        SocialSession.waitUntil(() -> SocialSession.find(cover.screenView, BackupImageView.class).getImageReceiver().getBitmap() != null);
        // The action bar item confirms the cover and returns to the composer.
        SocialSession.tap(SocialSession.find(cover.screenView, ActionBarMenuItem.class));
        session.waitForTop(RubinoPostCreateActivity.class);
        SocialSession.find(compose.screenView, android.widget.EditText.class).setText("Waves #sea");
        session.tap("Share");
        // A grid cell on the main tab shows the composer has closed and the page lists the reel.
        SocialSession.waitUntil(() -> session.main.getTabFragment() != null && SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class) != null);
        // Reading through the Reels listing checks that the post was filed as a reel, and its type
        // is checked too.
        PostObject posted = session.main.getRubinoCore().getProfilePostsObservable(null, session.main.getRubinoCore().getMyCurrentProfileId(), null, 10, ProfilePostType.Reels)
                .blockingFirst().getPosts().get(0).getPost();
        assertEquals(PostTypeEnum.Reels, posted.getType());
        // The video file is downloaded from the URL the server gives. 3000 bytes equals the
        // picture track alone; with the sound track kept it would be 3000 + 1000 = 4000.
        byte[] sent = new URL(posted.getFile_list().get(0).getVideo_file().getVideo_url()).openStream().readAllBytes();
        assertEquals("only the picture track of the muted reel is sent", 3000, sent.length);
        // The cover chosen from the camera roll must be stored as the video's main cover.
        assertNotNull(posted.getFile_list().get(0).getVideo_file().getMain_cover_url());
    }
}
