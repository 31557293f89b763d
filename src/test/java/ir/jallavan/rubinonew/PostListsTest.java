/*
 * Checks the feed, explore, hashtag and search lists RubinoCore returns, against a local
 * SocialApiServer, with two accounts so the viewer sees others' posts. captions subscribes to a
 * list observable and waits for either the list or an error. It then flattens the list into
 * captions: plain posts first, then the posts converted from any feed parts. The last step cuts
 * the network and stops the server, so the second feed read must come from the reply cache.
 */
package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ir.jallavan.rubinonew.Screens.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.api.FeedPart;
import ir.jallavan.rubinonew.model.api.SearchPostUsageEnum;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import standin.SocialApiServer;

/** The feed, explore, hashtag and search lists RubinoCore serves, and the reply cache under the feed. */
@RunWith(RobolectricTestRunner.class)
public class PostListsTest {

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
     * Success and error land in the same AtomicReference; a Throwable found there is rethrown as
     * an AssertionError, so a failed request fails the test with its cause.
     */
    private static List<String> captions(Observable<RubinoPostList> observable) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        waitFor(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        List<String> captions = new ArrayList<>();
        RubinoPostList list = (RubinoPostList) result.get();
        for (RubinoNewPostObject post : list.getPosts()) {
            captions.add(post.getPost().getCaption());
        }
        // Lists without feed parts return null here; when parts exist, their captions follow those
        // of the plain posts.
        if (list.getFeedParts() != null) {
            for (FeedPart part : list.getFeedParts()) {
                captions.add(part.getConvertedPost().getPost().getCaption());
            }
        }
        return captions;
    }

    @Test
    public void feedExploreHashtagAndSearchListsThenTheFeedFromTheReplyCacheOffline() throws Exception {
        LaunchActivity activity = PostFixture.boot("lists-viewer");
        RubinoCore core = ((MainTabFragment) activity.getLastFragment()).getRubinoCore();
        PostFixture.createProfile(core, "lists_viewer");
        RubinoCore other = PostFixture.otherAccount("lists-creator");
        PostFixture.createProfile(other, "lists_creator");
        PostFixture.addPost(other, "waves #sea");
        PostFixture.addPost(other, "dunes #sand");
        PostFixture.addPost(core, "my shore #sea");

        List<String> feed = captions(core.getFeedDataObservable(null, 0));
        // The feed holds only the viewer's own post, as the viewer follows no one in this test.
        assertEquals(List.of("my shore #sea"), feed);
        // Explore lists only the other account's posts, with "dunes" (added later) ahead of
        // "waves".
        assertEquals(List.of("dunes #sand", "waves #sea"), captions(core.getExplorePostsObservable(null, null, null)));
        // The hashtag list takes #sea posts from both accounts, and the search for "dunes" matches
        // only one caption.
        assertEquals(List.of("my shore #sea", "waves #sea"), captions(core.getHashtagPostsObservable(null, "sea", null)));
        assertEquals(List.of("dunes #sand"), captions(core.getSearchPostsObservable(null, "dunes", null, null, SearchPostUsageEnum.Search)));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, the repeated feed read has to equal the
        // first one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        assertEquals(feed, captions(core.getFeedDataObservable(null, 0)));
    }
}
