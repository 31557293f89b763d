/*
 * Tests an owner's own post list, opened from the social tab's profile grid, against a local
 * SocialApiServer started once for the class. openFirstPostOfProfile is also used by the other
 * test classes here. It switches to the social tab, waits until the grid's first cell is bound to
 * a post, taps it and waits for the post list screen. The first test likes the newest post, lists
 * who liked it, bookmarks it, copies its link and deletes it. The second checks that a like
 * toggled twice ends unliked on the server, and that leaving the screen reports a view.
 */
package ir.jallavan.rubinonew;

import static ir.jallavan.rubinonew.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ir.jallavan.rubinonew.Screens.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.NewPostCell;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import standin.SocialApiServer;
import testing.TestViews;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PostJobsTest {

    /**
     * Shared by both tests, from startServer until stopServer.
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

    /** Opens the first post of the social tab's profile grid; returns the post list screen's view. */
    static View openFirstPostOfProfile(LaunchActivity activity, MainTabFragment main) throws InterruptedException {
        main.selectTab(MainTabFragment.TAB_SOCIAL);
        // Grid cells can exist before they are bound, so the wait also requires the first photo
        // view to hold a post before it is tapped.
        waitFor(() -> main.getTabFragment() != null && !find(main.getTabFragment().screenView, NewPostInGridCell.class).isEmpty()
                && find(main.getTabFragment().screenView, NewPostInGridCell.class).get(0).photoVideoViews[0].currentPostObject != null);
        // Taps the first photo view of the first grid cell; the tests expect this to be the most
        // recently added post.
        find(main.getTabFragment().screenView, NewPostInGridCell.class).get(0).photoVideoViews[0].performClick();
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoPostListActivity);
        View list = activity.getLastFragment().screenView;
        // Returns only once the list holds at least one post cell.
        waitFor(() -> !find(list, NewPostCell.class).isEmpty());
        return list;
    }

    /**
     * A post opened from the profile grid, with its related posts; like it and see
     * who liked it, bookmark it, copy its link, delete it.
     */
    @Test
    public void postFromProfileGridIsLikedBookmarkedCopiedAndDeleted() throws Exception {
        LaunchActivity activity = PostFixture.boot("v1-owner");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "v1_owner");
        PostFixture.addPost(core, "older #sea");
        PostFixture.addPost(core, "newest #sea");

        View list = openFirstPostOfProfile(activity, main);
        // Cell 0 is the opened post, asserted next to be the newest one.
        NewPostCell cell = find(list, NewPostCell.class).get(0);
        assertTrue(TestViews.shows(cell, "newest"));
        RecyclerView listView = find(list, RecyclerView.class).get(0);
        // Two items: the opened post and the older one, related through their shared #sea hashtag.
        waitFor(() -> listView.getAdapter().getItemCount() == 2);
        listView.scrollToPosition(1);
        waitFor(() -> TestViews.shows(list, "older"));
        // Scrolls back so that the steps below act on the opened post's cell.
        listView.scrollToPosition(0);

        cell.likeImageView.performClick();
        // The count view is hidden while there are no likes (the second test checks this), so its
        // showing together with the filled heart marks the like as applied.
        waitFor(() -> cell.likeCountTextView.isShown() && cell.likeImageView.isShowingFilledState);
        assertEquals(1L, (long) cell.postObject.getPost().getPost_statistics().getLike_count());
        cell.likeCountTextView.performClick();
        // Tapping the count opens a sheet of likers, which has to list the owner's own username.
        waitFor(() -> Screens.sheet() != null && Screens.label(Screens.sheet(), "v1_owner") != null);
        // Posted to the sheet's view so that the dismissal of the latest dialog Robolectric
        // recorded runs on the main thread.
        Screens.sheet().post(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss());
        cell.bookmarkImageView.performClick();
        waitFor(() -> cell.bookmarkImageView.isShowingFilledState);

        cell.menuImageView.performClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Copy link") != null);
        Screens.tap(Screens.sheet(), "Copy link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text has to begin with the server's base URL followed by "post/".
        waitFor(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server.getBaseUrl() + "post/"));

        cell.menuImageView.performClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Delete") != null);
        Screens.tap(Screens.sheet(), "Delete");
        // The first "Delete" opens a confirmation asking "Delete this post?", and its own "Delete"
        // button is tapped next.
        waitFor(() -> Screens.text(Screens.sheet(), "Delete this post?") != null && Screens.label(Screens.sheet(), "Delete") != null);
        Screens.tap(Screens.sheet(), "Delete");
        waitFor(() -> !TestViews.shows(list, "newest"));
        // Only the opened post goes; the related older post stays in the list.
        assertTrue(TestViews.shows(list, "older"));
    }

    /**
     * Like and unlike again: the heart and the count follow each tap, and the server keeps the
     * last one (the post read again shows it unliked with no likes, and viewed once).
     */
    @Test
    public void likeToggledTwiceEndsUnlikedOnTheServer() throws Exception {
        LaunchActivity activity = PostFixture.boot("toggle-owner");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "toggle_owner");
        PostFixture.addPost(core, "toggled");
        // The owner has only one post here, so cell 0 is it.
        NewPostCell cell = find(openFirstPostOfProfile(activity, main), NewPostCell.class).get(0);

        cell.likeImageView.performClick();
        waitFor(() -> cell.likeImageView.isShowingFilledState);
        cell.likeImageView.performClick();
        waitFor(() -> !cell.likeImageView.isShowingFilledState);
        // With the like undone the count is zero, and its view is hidden.
        assertFalse(cell.likeCountTextView.isShown());
        // Baseline of the server's viewFeedData calls, so the wait below sees a call made after
        // leaving.
        int viewBatches = server.getCallCount("viewFeedData");
        activity.onBackPressed();
        waitFor(() -> activity.getLastFragment() == main);
        // the post shown in the list and gone from the screen counts one view on the server.
        waitFor(() -> server.getCallCount("viewFeedData") > viewBatches);
        View again = openFirstPostOfProfile(activity, main);
        NewPostCell reread = find(again, NewPostCell.class).get(0);
        // Read fresh after reopening, so these are the server's values: not liked, 0 likes, and 1
        // view from the earlier visit.
        assertFalse(reread.postObject.isLiked());
        assertEquals(0L, (long) reread.postObject.getPost().getPost_statistics().getLike_count());
        assertEquals(1L, (long) reread.postObject.getPost().getPost_statistics().getView_count());
    }
}
