/*
 * Runs another profile's post through its actions, end to end against a local SocialApiServer,
 * with two signed-in accounts. The server is started once for the class, and the URL it returns is
 * published under "rubino.url" before any test boots the activity. The test seeds posts through
 * PostFixture and opens the viewer's own post from the profile grid through PostJobsTest. It then
 * works on the other profile's cells in that list, and finally reopens the list to check that the
 * dismissals stuck.
 */
package ir.jallavan.rubinonew;

import static ir.jallavan.rubinonew.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ir.jallavan.rubinonew.Screens.waitFor;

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
import standin.SocialApiServer;
import testing.TestViews;

/** Another profile's post, reached as a post related to one's own (a shared hashtag). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OtherPostJobsTest {

    /**
     * Shared by all tests of the class, from startServer until stopServer.
     */
    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // Published before any test builds LaunchActivity, so the app sees this server's address
        // from its first call.
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Returns the first cell from find whose bound post is not one of the viewer's own, or null
     * when there is none; cells not yet bound to a post are skipped.
     */
    private static NewPostCell otherCell(View list) {
        for (NewPostCell cell : find(list, NewPostCell.class)) {
            if (cell.postObject != null && !cell.postObject.isMyPost()) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Accept a collaboration invite, follow the creator, then "not interested" (the post is
     * no longer among the related posts) and report another post (it leaves the list at once).
     */
    @Test
    public void othersPostsCollaborationFollowNotInterestedAndReport() throws Exception {
        LaunchActivity activity = PostFixture.boot("viewer");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "viewer");
        // A second account signed in as "creator"; posts made on it count as others' posts to the
        // viewer.
        RubinoCore other = PostFixture.otherAccount("creator");
        PostFixture.createProfile(other, "creator");
        PostFixture.addPost(other, "reported #sea");
        // Naming the viewer's profile as collaborator gives the viewer a collaboration invite on
        // this post.
        PostFixture.addPost(other, "invite #sea", core.getMyCurrentProfileId());
        // The viewer's own post shares #sea with the creator's two posts, which is what makes them
        // related posts below it.
        PostFixture.addPost(core, "mine #sea");

        View list = PostJobsTest.openFirstPostOfProfile(activity, main);
        RecyclerView listView = find(list, RecyclerView.class).get(0);
        // Three items: the viewer's opened post plus the creator's two related #sea posts.
        waitFor(() -> listView.getAdapter().getItemCount() == 3);
        listView.scrollToPosition(1);
        // The wait also requires the other-profile cell to show "invite", so the cell taken is the
        // invite post and not the one reported later.
        waitFor(() -> otherCell(list) != null && TestViews.shows(otherCell(list), "invite"));
        NewPostCell cell = otherCell(list);

        Screens.tap(cell, "Review");
        waitFor(() -> Screens.label(Screens.sheet(), "Accept") != null);
        Screens.tap(Screens.sheet(), "Accept");
        waitFor(() -> !TestViews.shows(cell, "Review"));
        // Accepting adds the viewer's profile id to the collaborator ids of the cell's bound post.
        assertTrue(cell.postObject.getCollaboratorProfileIds().contains(core.getMyCurrentProfileId()));

        cell.textViewFollow.performClick();
        waitFor(() -> Screens.label(cell, "Follow") == null);

        cell.menuImageView.performClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Not interested") != null);
        Screens.tap(Screens.sheet(), "Not interested");
        // Either the sheet closing or its "Not interested" entry going away counts as done.
        waitFor(() -> Screens.sheet() == null || Screens.text(Screens.sheet(), "Not interested") == null);

        listView.scrollToPosition(2);
        waitFor(() -> TestViews.shows(list, "reported"));
        // Falls back to the first other-profile cell, and the loop then replaces it with any cell
        // showing "reported", so the menu opened is that post's.
        NewPostCell reported = otherCell(list);
        for (NewPostCell c : find(list, NewPostCell.class)) {
            if (TestViews.shows(c, "reported")) {
                reported = c;
            }
        }
        reported.menuImageView.performClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Report") != null);
        Screens.tap(Screens.sheet(), "Report");
        waitFor(() -> Screens.label(Screens.sheet(), "Spam") != null);
        Screens.tap(Screens.sheet(), "Spam");
        // The reported post has to leave the list at once, without a reload.
        waitFor(() -> !TestViews.shows(list, "reported"));

        activity.onBackPressed();
        waitFor(() -> activity.getLastFragment() == main);
        View again = PostJobsTest.openFirstPostOfProfile(activity, main);
        RecyclerView againView = find(again, RecyclerView.class).get(0);
        // After reopening, only the viewer's own post is left: the not-interested and the reported
        // posts are both gone from the related posts, so 3 items drop to 1.
        waitFor(() -> againView.getAdapter().getItemCount() == 1);
    }
}
