package ir.velsavan.iptv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.NotificationCenter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ir.jallavan.rubinonew.model.StoryObject;
import ir.jallavan.rubinonew.ui.RubinoCameraFragment.CameraSurfaceView;
import ir.jallavan.rubinonew.ui.RubinoCreateFragment;
import ir.jallavan.rubinonew.ui.cells.RubinoGalleryCell;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class StoryCreateJobsTest {

    /**
     * Shared by the class; its URL reaches the app through the "rubino.url" system property.
     */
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

    /** The story kind's gallery photo goes to the story screen, whose "Your story" uploads it and adds the story. */
    @Test
    public void photoPickedForAStoryIsAdded() throws Exception {
        SocialSession session = new SocialSession("story-user", "story_maker");
        // One 1080 by 1920 green photo, so the gallery has a cell to pick.
        TestMediaStore.install().addPhoto(session.activity.getCacheDir(), "forest", 1080, 1920, Color.GREEN);
        ArrayList<Object> sent = new ArrayList<>();
        // Collects the first argument of each story-sent notification; the assertions below expect
        // a StoryObject.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> sent.add(args[0]), NotificationCenter.rubinoStorySent);

        SocialSession.tapMyPageMenu(session.activity, "New post");
        RubinoCreateFragment create = session.waitForTop(RubinoCreateFragment.class);
        session.tap("Story");
        SocialSession.waitUntil(() -> SocialSession.find(create.screenView, CameraSurfaceView.class) != null);
        ViewGroup camera = (ViewGroup) SocialSession.find(create.screenView, CameraSurfaceView.class).getParent();
        // The fifth child of the camera view's parent is the control the test taps to bring up the
        // gallery.
        SocialSession.tap(camera.getChildAt(4));
        SocialSession.waitUntil(() -> SocialSession.find(create.screenView, RubinoGalleryCell.class) != null && SocialSession.find(create.screenView, RubinoGalleryCell.class).isShown());
        SocialSession.tap(SocialSession.find(create.screenView, RubinoGalleryCell.class));

        session.waitForTop(AddStoryFragment.class);
        session.tap("Your story");
        SocialSession.waitUntil(() -> !sent.isEmpty());
        assertEquals("Added to your story", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.get(0) instanceof StoryObject);
        // After the story is added, the create screen is back on top.
        assertEquals(create, session.top());
    }
}
