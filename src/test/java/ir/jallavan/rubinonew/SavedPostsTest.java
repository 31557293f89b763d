/*
 * Checks that a post bookmarked in its list shows up in the saved-posts grid reached from the
 * Settings menu, and that it opens from there. It runs against a local SocialApiServer started
 * once for the class. The owner gets two posts through PostFixture, and the newest is opened
 * through PostJobsTest.openFirstPostOfProfile.
 */
package ir.jallavan.rubinonew;

import static ir.jallavan.rubinonew.Screens.find;
import static org.junit.Assert.assertEquals;
import static ir.jallavan.rubinonew.Screens.waitFor;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.RubinoBookmarkedPostsActivity;
import ir.velsavan.iptv.fragment.rubino.NewPostCell;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import standin.SocialApiServer;
import testing.SocialSession;
import testing.TestViews;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SavedPostsTest {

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

    /** A post saved from its list shows in the saved posts grid of the settings, and opens from there. */
    @Test
    public void savedPostShowsInTheSavedGridAndOpens() throws Exception {
        LaunchActivity activity = PostFixture.boot("saver");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "saver");
        PostFixture.addPost(core, "not kept");
        PostFixture.addPost(core, "kept for later");
        // Cell 0 is the opened post; the grid checks below expect it to be "kept for later", the
        // one added last.
        NewPostCell cell = find(PostJobsTest.openFirstPostOfProfile(activity, main), NewPostCell.class).get(0);
        cell.bookmarkImageView.performClick();
        // The filled icon confirms the bookmark before the test leaves the screen.
        waitFor(() -> cell.bookmarkImageView.isShowingFilledState);

        SocialSession.tapMyPageMenu(activity, "Settings");
        // The Settings screen counts as ready once a "Saved" label is showing.
        waitFor(() -> Screens.label(activity.getLastFragment().screenView, "Saved") != null);
        Screens.tap(activity.getLastFragment().screenView, "Saved");
        waitFor(() -> activity.getLastFragment() instanceof RubinoBookmarkedPostsActivity);
        View grid = activity.getLastFragment().screenView;
        // As in the profile grid, the wait also requires the first photo view to be bound to a
        // post.
        waitFor(() -> !find(grid, NewPostInGridCell.class).isEmpty() && find(grid, NewPostInGridCell.class).get(0).photoVideoViews[0].currentPostObject != null);
        NewPostInGridCell row = find(grid, NewPostInGridCell.class).get(0);
        assertEquals("kept for later", row.photoVideoViews[0].currentPostObject.getPost().getCaption());
        // The first row's second slot is empty, so only the saved post is in the grid and "not
        // kept" is absent.
        assertEquals(null, row.photoVideoViews[1].currentPostObject);

        row.photoVideoViews[0].performClick();
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoPostListActivity);
        // Opening from the grid lands on a post list that shows the saved post.
        waitFor(() -> TestViews.shows(activity.getLastFragment().screenView, "kept for later"));
    }
}
