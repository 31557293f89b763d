/*
 * Checks editing an existing post end to end under Robolectric against one local social API
 * server, started once for the class. The two-photo post is sent straight through the send helper
 * rather than through the UI, so the test starts from a finished post. It is opened from the
 * profile grid into the post list, and its menu leads to the edit screen. There the caption is
 * changed, the place is changed through a search (one search finds nothing), and an alt text is
 * written through the more-options screens. After Done, the post is read back from the server and
 * the post list must show the edits.
 */
package ir.jallavan.rubinonew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.NotificationCenter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.rubinoPostSlider.SSHHorizontalScrollView;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.SendPostHelperNew;
import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import ir.velsavan.iptv.fragment.rubino.NewPostCell;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestMediaStore;
import testing.TestViews;

/**
 * Uses the same 360dp by 1400dp configuration as the other post tests, so layouts match between
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class EditPostJobsTest {

    /**
     * Lives for the whole class; the places added below and the sent post stay on it until
     * stopServer.
     */
    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // The server's address must be in "rubino.url" before the test builds its session.
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Writes a 400x400 photo of the given color under dir and wraps its path and byte length in a
     * photo entry. The leading numbers are the same on every call, so two entries differ only in
     * path and size.
     */
    private static RGHMediaHelper.PhotoEntry photo(TestMediaStore store, File dir, String name, int color) throws Exception {
        File file = new File(store.addPhoto(dir, name, 400, 400, color));
        return new RGHMediaHelper.PhotoEntry(1, 1, 0, file.getPath(), 0, false, 400, 400, file.length());
    }

    /**
     * A two-photo post's caption is edited, then its place changed (a search with no match
     * says so; the caption typed stays), and the first photo gets an alt text through more options (the alt-text list, then
     * the one-photo alt-text screen); Done sends those changes, and the post screen shows them.
     */
    @Test
    public void editedCaptionAndAltTextAreSent() throws Exception {
        SocialSession session = new SocialSession("edit-post-user", "post_editor");
        RubinoCore core = session.main.getRubinoCore();
        TestMediaStore store = TestMediaStore.install();
        File dir = session.activity.getCacheDir();
        // The first photo creates the sending post for the current profile; the second is appended
        // to its entry list, which makes a two-photo post.
        RubinoDraftManager.RubinoSendingPost draft = RubinoDraftManager.getInstance(0).createSendingPost(photo(store, dir, "lake", Color.BLUE), PostTypeEnum.Simple, core.getMyCurrentProfileId());
        draft.entryList.add(photo(store, dir, "field", Color.YELLOW));
        draft.caption = "Lake and field";
        // addLocation returns the id that the draft stores, so the sent post starts with "North
        // Lake" as its place.
        draft.locationId = server.addLocation("North Lake", 40.0, 20.0);
        ArrayList<PostObject> sent = new ArrayList<>();
        // Each post-sent notification's args[1] is cast to a PostObject and kept; a non-empty list
        // means the post is on the server.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> sent.add((PostObject) args[1]), NotificationCenter.rubinoPostSent);
        SendPostHelperNew.getInstance(0).prepareSendPostRubino(draft);
        SocialSession.waitUntil(() -> !sent.isEmpty());

        // the post opened from my page's grid, and its menu's Edit
        SocialSession.waitUntil(() -> SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class) != null
                && SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class).photoVideoViews[0].currentPostObject != null);
        // The grid cell can exist before its first photo view has a post bound to it, so the wait
        // also checks currentPostObject before clicking.
        SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class).photoVideoViews[0].performClick();
        NewRubinoPostListActivity postList = session.waitForTop(NewRubinoPostListActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(postList.screenView, NewPostCell.class) != null);
        // The first post cell's menu image raises a dialog, and the next wait looks for it.
        SocialSession.find(postList.screenView, NewPostCell.class).menuImageView.performClick();
        // The wait covers both the dialog being created and its "Edit" item being laid out inside
        // the decor view.
        SocialSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null && SocialSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit") != null);
        SocialSession.tap(SocialSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit"));
        RubinoEditPostActivity edit = session.waitForTop(RubinoEditPostActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(edit.screenView, EditText.class) != null);
        // The caption is changed before the place, so the later check proves the typed text
        // survives a trip to the place screen.
        SocialSession.find(edit.screenView, EditText.class).setText("Lake and field at dawn");
        // "East Field" is added only now, after the post was sent, so only the search can offer
        // it.
        server.addLocation("East Field", 41.0, 21.0);
        // The place row shows the current title, "North Lake", and tapping it opens the place
        // search.
        session.tap("North Lake");
        RubinoAddPostLocationActivity places = session.waitForTop(RubinoAddPostLocationActivity.class);
        // a place that matches none says so, naming the text searched
        SocialSession.find(places.screenView, EditText.class).setText("harbor");
        // "harbor" matches neither "North Lake" nor "East Field", so the screen must say so,
        // quoting the searched text.
        SocialSession.waitUntil(() -> TestViews.shows(places.screenView, "No results for \"harbor\""));
        SocialSession.find(places.screenView, EditText.class).setText("east");
        session.tap("East Field");
        session.waitForTop(RubinoEditPostActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(edit.screenView, "East Field") != null);
        // The caption typed before the place change is still there after returning.
        assertEquals("Lake and field at dawn", SocialSession.find(edit.screenView, EditText.class).getText().toString());
        session.tap("More options");
        session.waitForTop(RubinoPostMoreOptionsActivity.class);
        session.tap("Write alt text");
        RubinoAltTextActivity altTexts = session.waitForTop(RubinoAltTextActivity.class);
        // The alt-text list is ready once its EditText exists; the drag below needs the photo row
        // to be laid out.
        SocialSession.waitUntil(() -> SocialSession.find(altTexts.screenView, EditText.class) != null);
        // a slow drag of the photo row toward its end comes to rest on the second photo
        SSHHorizontalScrollView row = SocialSession.find(altTexts.screenView, SSHHorizontalScrollView.class);
        long time = SystemClock.uptimeMillis();
        // All the events are at y = 10 and move from x = 300 through 250 to 100: a 200-pixel drag
        // toward the end of the row. The release comes 480 ms after the last move, which keeps the
        // drag slow.
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 250, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 100, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 10, 0));
        // The index of the photo shown is a private field, so it is read by reflection and polled
        // until it reaches 1.
        Field shown = RubinoAltTextActivity.class.getDeclaredField("currentIndexMedia");
        shown.setAccessible(true);
        SocialSession.waitUntil(() -> {
            try {
                return shown.getInt(altTexts) == 1;
            } catch (IllegalAccessException e) {
                // A failed read is wrapped in AssertionError, an unchecked error, so it ends the
                // test rather than counting as a false poll.
                throw new AssertionError(e);
            }
        });
        // Tapping the list's EditText opens the one-photo alt-text screen, kept to fill its own
        // EditText.
        SocialSession.tap(SocialSession.find(altTexts.screenView, EditText.class));
        RubinoWriteAltTextActivity write = session.waitForTop(RubinoWriteAltTextActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(write.screenView, EditText.class) != null);
        SocialSession.find(write.screenView, EditText.class).setText("A blue lake");
        // Done saves the text on the write screen; the next Done closes the alt-text list.
        session.done();
        session.waitForTop(RubinoAltTextActivity.class);
        session.done();
        session.waitForTop(RubinoPostMoreOptionsActivity.class);
        // More options is left with back rather than Done, and the edit screen's Done then sends
        // the changes.
        session.back();
        session.waitForTop(RubinoEditPostActivity.class);
        session.done();
        // The edit screen leaving the top is the sign that Done went through.
        SocialSession.waitUntil(() -> session.top() != edit);

        // The newest post of all kinds is read back; index 0 is the only post this user has.
        PostObject post = core.getProfilePostsObservable(null, core.getMyCurrentProfileId(), null, 10, ProfilePostType.All).blockingFirst().getPosts().get(0).getPost();
        assertEquals("Lake and field at dawn", post.getCaption());
        assertEquals("A blue lake", post.getFile_list().get(0).getAlt_text());
        // Only one file gets an alt text; the second file has none.
        assertNull(post.getFile_list().get(1).getAlt_text());
        assertEquals("East Field", post.getLocation().getTitle());
        // the post screen shows the edited post
        SocialSession.waitUntil(() -> session.top() == postList && TestViews.shows(postList.screenView, "Lake and field at dawn") && TestViews.shows(postList.screenView, "East Field"));
    }
}
