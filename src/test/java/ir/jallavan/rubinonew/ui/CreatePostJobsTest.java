/*
 * Runs one end-to-end create-post job under Robolectric against two local API servers, whose
 * addresses reach the app through system properties set before the test runs. SocialSession
 * helpers drive the UI through these steps in order: the create screen, the camera, the gallery,
 * the composer with its place search, and the more-options screens. Between them, a separate post
 * is sent straight through the send helper so that its hashtags exist to be suggested. Progress is
 * counted by collecting the second argument of each post-sent notification, and the shared post is
 * read back through the core's profile-posts observable to check its caption, place, file type and
 * hidden like count.
 */
package ir.jallavan.rubinonew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.waitFor;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import android.view.ViewGroup;
import ir.jallavan.rubinonew.ui.RubinoCameraFragment.CameraSurfaceView;
import android.widget.EditText;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ir.jallavan.rubinonew.ui.cells.RubinoGalleryCell;
import org.melriria.ui.Cells.TextCheckCell;
import ir.velsavan.iptv.fragment.RubinoCameraAndGalleryFragment;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.SendPostHelperNew;
import org.melriria.messenger.NotificationCenter;
import standin.MessengerApiServer;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestMediaStore;

/**
 * The fixed 360dp by 1400dp configuration gives every run the same screen size for layouts that
 * depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CreatePostJobsTest {

    /**
     * Shared by the whole class: created once in startServer and stopped once in stopServer.
     */
    private static SocialApiServer server;
    /**
     * This server is handed the social server before it starts, so both are linked when the app
     * first calls them.
     */
    private static MessengerApiServer messenger;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // The address returned by start(0) is published as "rubino.url" before any session is
        // built, so the app finds it on its first call.
        System.setProperty("rubino.url", server.start(0));
        messenger = new MessengerApiServer();
        // setSocialNetwork runs before messenger.start, so the link already exists when the
        // messenger address is published as "api.urls".
        messenger.setSocialNetwork(server);
        System.setProperty("api.urls", messenger.start(0));
    }

    @AfterClass
    public static void stopServer() {
        // Both servers are stopped here; each was started once for the class.
        server.stop();
        messenger.stop();
    }

    /**
     * The create screen offers its kinds; the post kind's camera opens the gallery,
     * whose picked photo goes to the composer; a place is added, too many hashtags are refused with
     * the composer's message, typing '#' and letters offers the hashtags in use and a tapped one goes
     * into the caption, and the shared post (uploaded, then added) shows on the profile's page.
     */
    @Test
    public void photoPickedFromTheGalleryIsPostedWithItsPlace() throws Exception {
        // Every later step works through this session's activity and main fragment; the two
        // strings give the user for this job.
        SocialSession session = new SocialSession("create-post-user", "post_maker");
        TestMediaStore store = TestMediaStore.install();
        File dir = session.activity.getCacheDir();
        // The photo is written under the activity's cache directory, and the same directory is
        // used for the later photo, so both live in one place.
        store.addPhoto(dir, "beach", 600, 400, Color.YELLOW);

        SocialSession.tapMyPageMenu(session.activity, "New post");
        RubinoCreateFragment create = session.waitForTop(RubinoCreateFragment.class);
        // The create screen counts as ready once its "Reel" label is found; "Story" and "Live" are
        // checked only after that wait.
        waitFor(() -> SocialSession.find(create.screenView, "Reel") != null);
        assertNotNull(SocialSession.find(create.screenView, "Story"));
        assertNotNull(SocialSession.find(create.screenView, "Live"));
        // The kind labels sit in a RecyclerView, found as the parent of the "Reel" label.
        // Scrolling it back to position 0 brings the "Post" item into range before it is tapped by
        // its text.
        RecyclerView picker = (RecyclerView) SocialSession.find(create.screenView, "Reel").getParent();
        picker.scrollToPosition(0);
        session.tap("Post");
        waitFor(() -> SocialSession.find(create.screenView, CameraSurfaceView.class) != null);
        ViewGroup camera = (ViewGroup) SocialSession.find(create.screenView, CameraSurfaceView.class).getParent();
        // Tapping the fifth child of the camera surface's parent is what brings up the gallery, as
        // the wait on the next line checks.
        SocialSession.tap(camera.getChildAt(4));
        // Both conditions are needed: the cell must exist, and isShown is true only when the cell
        // and all of its ancestors are visible.
        waitFor(() -> SocialSession.find(create.screenView, RubinoGalleryCell.class) != null && SocialSession.find(create.screenView, RubinoGalleryCell.class).isShown());
        SocialSession.tap(SocialSession.find(create.screenView, RubinoGalleryCell.class));
        // The composer is kept in a variable because its views are searched again after each trip
        // to another screen.
        RubinoPostCreateActivity compose = session.waitForTop(RubinoPostCreateActivity.class);

        // caption, a place, a harmless mistake (too many hashtags) the composer refuses, then the share.
        server.addLocation("Sunny Beach", 42.7, 27.7);
        // The second place gives the search a title that must not be picked; typing "sunny" and
        // tapping "Sunny Beach" chooses the first.
        server.addLocation("Old Town", 42.1, 27.1);
        session.tap("Add location");
        RubinoAddPostLocationActivity places = session.waitForTop(RubinoAddPostLocationActivity.class);
        SocialSession.find(places.screenView, EditText.class).setText("sunny");
        session.tap("Sunny Beach");
        // After the pick the composer is back on top, and its view now shows the chosen place's
        // title.
        session.waitForTop(RubinoPostCreateActivity.class);
        assertNotNull(SocialSession.find(compose.screenView, "Sunny Beach"));
        EditText caption = SocialSession.find(compose.screenView, EditText.class);
        // This caption holds eleven hashtags, #a to #k.
        caption.setText("#a #b #c #d #e #f #g #h #i #j #k");
        session.tap("Share");
        // Share is refused with this toast, and the composer stays on top, so nothing is sent and
        // the post-sent counter below starts at zero.
        assertEquals("You have reached the hashtag limit.", ShadowToast.getTextOfLatestToast());
        assertEquals(compose, session.top());
        // a post of this run (sent as the composer sends), whose hashtags are then offered
        File dunes = new File(store.addPhoto(dir, "dunes", 400, 400, Color.RED));
        // The red 400x400 photo becomes a photo entry, then a Simple sending post for the current
        // profile, built the way the composer builds one.
        RubinoDraftManager.RubinoSendingPost earlier = RubinoDraftManager.getInstance(0).createSendingPost(new RGHMediaHelper.PhotoEntry(1, 2, 0, dunes.getPath(), 0, false, 400, 400, dunes.length()), PostTypeEnum.Simple, session.main.getRubinoCore().getMyCurrentProfileId());
        // The word "#beach" appears twice, "#beauty" once and "#sun" once; only the first two tags
        // start with "bea".
        earlier.caption = "#beach day, #beauty of the #beach, #sun";
        ArrayList<Object> sent = new ArrayList<>();
        // Each post-sent notification adds its args[1] to the list, so the list's size counts
        // finished posts: 1 after this earlier post, 2 after the shared one.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> sent.add(args[1]), NotificationCenter.rubinoPostSent);
        SendPostHelperNew.getInstance(0).prepareSendPostRubino(earlier);
        // This wait must end before typing starts, so the earlier post's hashtags are already
        // known when suggestions are looked up.
        SocialSession.waitUntil(() -> sent.size() == 1);
        caption.setText("Sand and sun ");
        // The cursor is moved to the end of the text so that the appended "#bea" is the word being
        // typed, and that word is what the suggestions match.
        caption.setSelection(caption.length());
        caption.getText().append("#bea");
        // Both tags that start with "bea" must be offered, and "#sun" must not be; the wait needs
        // both to appear, because suggestions can show up one by one.
        SocialSession.waitUntil(() -> SocialSession.find(compose.screenView, "#beauty") != null && SocialSession.find(compose.screenView, "#beach") != null);
        assertNull(SocialSession.find(compose.screenView, "#sun"));
        session.tap("#beach");
        // The tapped tag replaces the typed "#bea", so "Sand and sun #bea" becomes "Sand and sun
        // #beach", with no second "#".
        assertEquals("Sand and sun #beach", caption.getText().toString());
        // more options: the like count hidden stays chosen after a visit to the alt-text screen
        session.tap("More options");
        // The options screen is kept so its switch can be read after the trip to the alt-text
        // screen and back.
        RubinoPostMoreOptionsActivity options = session.waitForTop(RubinoPostMoreOptionsActivity.class);
        session.tap("Hide like count");
        session.tap("Write alt text");
        session.waitForTop(RubinoWriteAltTextActivity.class);
        session.back();
        session.waitForTop(RubinoPostMoreOptionsActivity.class);
        // Half a second on the main looper lets the returned screen settle before the switch's
        // state is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The check cell is two parents above its label, and it must still be checked after the
        // alt-text screen was opened and closed.
        assertTrue(((TextCheckCell) SocialSession.find(options.screenView, "Hide like count").getParent().getParent()).isChecked());
        session.back();
        session.waitForTop(RubinoPostCreateActivity.class);
        session.tap("Share");
        // This wait needs the second post-sent notification and a grid cell on the main tab, which
        // shows the composer has closed and the page has posts.
        SocialSession.waitUntil(() -> sent.size() == 2 && session.main.getTabFragment() != null && SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class) != null);
        // the page counts both, as the server does
        SocialSession.waitUntil(() -> SocialSession.find(session.main.getTabFragment().screenView, "2") != null);
        // The main fragment must be back on top, with every screen of the job closed.
        assertEquals(session.main, session.top());
        // The newest post is read from the first page of up to ten posts of all kinds; index 0 is
        // expected to be the one just shared.
        PostObject posted = session.main.getRubinoCore().getProfilePostsObservable(null, session.main.getRubinoCore().getMyCurrentProfileId(), null, 10, ProfilePostType.All)
                .blockingFirst().getPosts().get(0).getPost();
        assertEquals("Sand and sun #beach", posted.getCaption());
        assertEquals("Sunny Beach", posted.getLocation().getTitle());
        assertEquals(RubinoFileTypeEnum.Picture, posted.getFile_list().get(0).getFile_type());
        // The like count hidden on the options screen reaches the server as the post's
        // hide_like_count setting.
        assertTrue(posted.getSettings().getHide_like_count());
    }
}
