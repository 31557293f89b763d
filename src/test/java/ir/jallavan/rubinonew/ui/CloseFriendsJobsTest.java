/*
 * Drives the post composer through SocialSession to share a tagged post with one close friend. The
 * session's account starts with the "friend_page" profile, and a second profile, "close_maker",
 * becomes current and writes the post. On a test photo it tags friend_page found by search. The
 * audience sheet leads to the close friends list, where friend_page is chosen, and then the post
 * is shared. The API is then read back: the newest post must be for close friends only and carry
 * the tag, and the close friends list must hold friend_page.
 */
package ir.jallavan.rubinonew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsOutput;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.ProfileInTagPeopleCell;
import ir.velsavan.iptv.fragment.rubino.RubinoTagPostActivity;
import ir.velsavan.iptv.fragment.rubino.TagPeopleViewItem;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CloseFriendsJobsTest {

    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Touches the view where it is (a tap its own gesture detector reads). */
    private static void touch(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * In the composer a searched profile is tagged on the photo (tag people), and the
     * audience sheet opens the close friends list, where that profile is chosen; the post, shared
     * to close friends only, is added with its tag and that audience.
     */
    @Test
    public void postSharedWithAChosenCloseFriend() throws Exception {
        SocialSession session = new SocialSession("close-friends-user", "friend_page");
        RubinoCore core = session.main.getRubinoCore();
        CreateProfileInput second = new CreateProfileInput();
        second.setUsername("close_maker");
        second.setName("close_maker");
        // The new profile becomes current, so the post is made by close_maker and friend_page is
        // another profile to search for.
        core.createProfile(second, null);
        SocialSession.waitUntil(() -> core.getMyCurrentProfile() != null && "close_maker".equals(core.getMyCurrentProfile().getUsername()));

        File file = new File(TestMediaStore.install().addPhoto(session.activity.getCacheDir(), "garden", 400, 400, Color.GREEN));
        RGHMediaHelper.PhotoEntry entry = new RGHMediaHelper.PhotoEntry(1, 1, 0, file.getPath(), 0, false, 400, 400, file.length());
        session.activity.presentFragment(new RubinoPostCreateActivity(RubinoDraftManager.getInstance(0).createSendingPost(entry, PostTypeEnum.Simple, core.getMyCurrentProfileId())));
        session.tap("Tag people");
        RubinoTagPostActivity tags = session.waitForTop(RubinoTagPostActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(tags.screenView, TagPeopleViewItem.class) != null);
        // Touching the photo area opens the tag search field.
        touch(SocialSession.find(tags.screenView, TagPeopleViewItem.class));
        SocialSession.waitUntil(() -> SocialSession.find(tags.screenView, EditText.class) != null && SocialSession.find(tags.screenView, EditText.class).isShown());
        // "friend" matches friend_page.
        SocialSession.find(tags.screenView, EditText.class).setText("friend");
        SocialSession.waitUntil(() -> SocialSession.find(tags.screenView, ProfileInTagPeopleCell.class) != null);
        SocialSession.tap(SocialSession.find(tags.screenView, ProfileInTagPeopleCell.class));
        session.done();
        session.waitForTop(RubinoPostCreateActivity.class);
        session.tap("Audience");
        SocialSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The sheet is kept: it is still open after the close friends list closes, and its "Done"
        // is tapped below.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SocialSession.waitUntil(() -> SocialSession.find(sheet, "Close friends") != null);
        SocialSession.tap(SocialSession.find(sheet, "Close friends"));

        RubinoCloseFriendsListActivity friends = session.waitForTop(RubinoCloseFriendsListActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(friends.screenView, EditText.class) != null);
        SocialSession.find(friends.screenView, EditText.class).setText("friend");
        // Tapping friend_page in the list chooses it as a close friend.
        session.tap("friend_page");
        session.tap("Done");
        session.waitForTop(RubinoPostCreateActivity.class);
        SocialSession.waitUntil(() -> SocialSession.find(sheet, "Done") != null);
        SocialSession.tap(SocialSession.find(sheet, "Done"));
        session.tap("Share");
        SocialSession.waitUntil(() -> session.main.getTabFragment() != null && SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class) != null);

        // blockingFirst waits for the first result of the current profile's posts.
        PostObject post = core.getProfilePostsObservable(null, core.getMyCurrentProfileId(), null, 10, ProfilePostType.All).blockingFirst().getPosts().get(0).getPost();
        assertTrue(post.getSettings().getShow_only_close_friend());
        assertEquals("friend_page", post.getFile_list().get(0).getTag_list().get(0).getProfile().getUsername());
        ArrayList<RubinoProfileObject> closeFriends = new ArrayList<>();
        // An error leaves the list empty, so the wait below does not pass.
        core.getCloseFriend(null, null, 30, new CompositeDisposable(), new LoadListener<GetMyCloseFriendsOutput>() {
            @Override
            public void onDidLoad(GetMyCloseFriendsOutput output) {
                closeFriends.addAll(output.getProfiles());
            }

            @Override
            public void onError(Exception e) {
            }
        });
        SocialSession.waitUntil(() -> !closeFriends.isEmpty());
        // friend_page is the only profile chosen, so it is first.
        assertEquals("friend_page", closeFriends.get(0).getUsername());
    }
}
