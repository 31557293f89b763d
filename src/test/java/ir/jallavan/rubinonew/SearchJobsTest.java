package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.recyclerview.widget.RecyclerView;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoRecentSearchObject;
import ir.jallavan.rubinonew.model.api.LatLongObject;
import ir.jallavan.rubinonew.model.api.SearchHashTagOutput;
import ir.jallavan.rubinonew.model.api.SearchLocationOutput;
import ir.jallavan.rubinonew.model.api.SearchPostUsageEnum;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelCell;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelsFragment;
import standin.SocialApiServer;

/** Search profiles, hashtags, locations and posts (opened in the reels pager's search mode); recent searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Shared by the class's only test; started before it and stopped after it.
     */
    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // Port 0 lets the server take a free port, and the address that start returns is set
        // before any activity or core is built.
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void searchesFindWhatWasPostedAndRecentSearchesAreKeptAndCleared() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        RubinoCore core = SocialData.profile(0, "search-user", "sunset_maker");
        // 21 reels is one more than a page of 20, so the pager has exactly one further page to
        // load later.
        SocialData.reels(core, "golden #sunset", 21);

        AtomicReference<SearchProfileOutput> people = new AtomicReference<>();
        core.searchProfiles("sunset", null, 10, null, listener(people));
        waitFor(() -> people.get() != null);
        assertEquals("sunset_maker", people.get().getProfiles().get(0).getUsername());

        AtomicReference<SearchHashTagOutput> tags = new AtomicReference<>();
        core.searchHashtags(null, "sun", null, listener(tags));
        waitFor(() -> tags.get() != null);
        assertEquals("sunset", tags.get().getHash_tags().get(0).getContent());
        // The public post count equals the 21 reels made above.
        assertEquals(21, (int) tags.get().getHash_tags().get(0).getPublic_post_count());

        server.addLocation("City Library", 35.70, 51.40);
        server.addLocation("North Station", 35.76, 51.41);
        AtomicReference<SearchLocationOutput> places = new AtomicReference<>();
        // The search point 35.75,51.41 is 0.01 degrees from North Station (35.76,51.41) and about
        // 0.05 from City Library (35.70,51.40), so the nearer place is expected first.
        core.searchLocations(null, null, null, new LatLongObject(35.75, 51.41), null, listener(places));
        waitFor(() -> places.get() != null);
        assertEquals("North Station", places.get().getLocations().get(0).getTitle());

        // posts found for a hashtag open in the reels pager's search mode
        ReelsFragment pager = new ReelsFragment(null, new ArrayList<>(), -1, -1, null, -1, null, true, "#sunset", null, SearchPostUsageEnum.Hashtag);
        activity.presentFragment(pager);
        List<ReelCell> cells = new ArrayList<>();
        // Each round calls collect again, adding to cells, until at least one ReelCell is bound.
        waitFor(() -> ReelsJobsTest.collect(pager.fragmentView, ReelCell.class, cells).size() >= 1);
        assertTrue(cells.get(0).getPostObject().getPost().getCaption().contains("#sunset"));
        // a page holds 20; near its end the pager asks for the next one, which is the last
        RecyclerView list = ReelsJobsTest.collect(pager.fragmentView, RecyclerView.class, new ArrayList<>()).get(0);
        // Position 20 comes right after the first page's 20 posts; its view type is 1 until the
        // next page arrives and 0 after.
        assertEquals(1, list.getAdapter().getItemViewType(20));
        // Scrolling to 19, the first page's last post, is what makes the pager ask for the next
        // page.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemViewType(20) == 0);
        // 20 + 1 posts, and no extra row once the last page is in.
        assertEquals(21, list.getAdapter().getItemCount());

        // recent searches: newest first, a repeat moves to the front, cleared per profile
        String me = core.getMyCurrentProfileId();
        core.addToRecentSearch(me, new RubinoRecentSearchObject("sunset"));
        core.addToRecentSearch(me, new RubinoRecentSearchObject(people.get().getProfiles().get(0)));
        // The repeat of "sunset" with the profile between them leaves two entries, with "sunset"
        // moved back to the front.
        core.addToRecentSearch(me, new RubinoRecentSearchObject("sunset"));
        List<RubinoRecentSearchObject> recent = core.getRecentSearch(me);
        assertEquals(2, recent.size());
        assertEquals("sunset", recent.get(0).getText());
        // Recent searches are kept per profile id, so another id sees none.
        assertTrue(core.getRecentSearch("other-profile").isEmpty());
        // A new object with the same text removes the entry, so entries are matched by content,
        // not identity.
        core.removeFromRecentSearch(me, new RubinoRecentSearchObject("sunset"));
        assertEquals(1, core.getRecentSearch(me).size());
        core.clearRecentSearch(me);
        assertTrue(core.getRecentSearch(me).isEmpty());
    }

    /**
     * Stores the loaded result for the polling test, and turns any error into an AssertionError on
     * the thread that reports it.
     */
    private static <T> LoadListener<T> listener(AtomicReference<T> into) {
        return new LoadListener<T>() {
            @Override
            public void onDidLoad(T object) {
                into.set(object);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
    }
}
