/*
 * Checks that a post whose upload fails is kept for a retry. A session, a green test photo and a
 * sending-post draft are made, and the composer is opened. Then the server is stopped and Share is
 * tapped. After the failure toast the sender holds one failed post. The server is restarted on the
 * same port, the post is retried by its rnd, and the test waits for a grid cell on the tab screen.
 */
package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.ui.RubinoPostCreateActivity;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SendPostFailureTest {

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

    /**
     * A post whose upload fails (the server is unreachable) stays as a failed sending post, with
     * the composer's message; its retry sends it once the server is back, and it shows on the page.
     */
    @Test
    public void failedUploadStaysAndIsSentOnRetry() throws Exception {
        SocialSession session = new SocialSession("failing-post-user", "retry_maker");
        File photo = new File(TestMediaStore.install().addPhoto(session.activity.getCacheDir(), "hill", 500, 500, Color.GREEN));
        RGHMediaHelper.PhotoEntry entry = new RGHMediaHelper.PhotoEntry(1, 1, 0, photo.getPath(), 0, false, 500, 500, photo.length());
        RubinoDraftManager.RubinoSendingPost draft = RubinoDraftManager.getInstance(0).createSendingPost(entry, PostTypeEnum.Simple, session.main.getRubinoCore().getMyCurrentProfileId());
        session.activity.presentFragment(new RubinoPostCreateActivity(draft));

        // The port is read before stopping, so that the server can come back at the address the
        // app already took from rubino.url.
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();
        // With the server stopped, the upload cannot connect and the post is marked failed.
        session.tap("Share");
        SocialSession.waitUntil(() -> "Could not share the post.".equals(ShadowToast.getTextOfLatestToast()));
        SendPostHelperNew sender = SendPostHelperNew.getInstance(0);
        // Exactly one failed post: this draft.
        assertEquals(1, sender.getFailedPosts().size());

        // Same port as before, so the app's configured URL reaches it again.
        server.start(port);
        // draft.rnd is the key the sender keeps the failed post under.
        sender.retrySendPost(draft.rnd);
        SocialSession.waitUntil(() -> session.main.getTabFragment() != null && SocialSession.find(session.main.getTabFragment().screenView, NewPostInGridCell.class) != null);
        // Once the post is sent it leaves the failed list.
        assertTrue(sender.getFailedPosts().isEmpty());
    }
}
