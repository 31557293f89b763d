package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.NewPostCell;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import standin.SocialApiServer;
import testing.TestViews;

@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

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

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** V1, V10: a post opened from the profile grid shows in its list with its related posts; like and bookmark it. */
    @Test
    public void postFromProfileGridIsLikedAndBookmarkedInItsList() throws Exception {
        LaunchActivity activity = PostFixture.boot("v1-owner");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "v1_owner");
        PostFixture.addPost(core, "older #sea");
        PostFixture.addPost(core, "newest #sea");

        main.selectTab(MainTabFragment.TAB_SOCIAL);
        waitFor(() -> main.getTabFragment() != null && !find(main.getTabFragment().screenView, NewPostInGridCell.class).isEmpty()
                && find(main.getTabFragment().screenView, NewPostInGridCell.class).get(0).photoVideoViews[0].currentPostObject != null);
        find(main.getTabFragment().screenView, NewPostInGridCell.class).get(0).photoVideoViews[0].performClick();
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoPostListActivity);
        View list = activity.getLastFragment().screenView;
        waitFor(() -> !find(list, NewPostCell.class).isEmpty());
        NewPostCell cell = find(list, NewPostCell.class).get(0);
        assertTrue(TestViews.shows(cell, "newest"));
        RecyclerView listView = find(list, RecyclerView.class).get(0);
        waitFor(() -> listView.getAdapter().getItemCount() == 2);
        listView.scrollToPosition(1);
        waitFor(() -> TestViews.shows(list, "older"));
        listView.scrollToPosition(0);

        cell.likeImageView.performClick();
        waitFor(() -> TestViews.shows(cell.likeCountTextView, "1"));
        cell.bookmarkImageView.performClick();
        waitFor(() -> cell.bookmarkImageView.isShowingFilledState);
    }
}
