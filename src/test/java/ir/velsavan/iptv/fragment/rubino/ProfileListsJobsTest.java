/*
 * Tests three profile lists the app opens, with data set up through API calls. An author account
 * posts a picture and comments on it. That account and 23 liker accounts like the comment, the
 * likers also like the post, and the author follows the first two likers. The test then opens the
 * author's page and the post. From the comments sheet it opens the comment's likers and checks
 * that all 24 load across the server's pages. It opens the post's likers in a dialog. From the
 * page menu it opens the related profiles, which must be exactly the two the author follows.
 */
package ir.velsavan.iptv.fragment.rubino;

import static org.junit.Assert.assertEquals;
import static testing.TestViews.shows;
import static testing.TestViews.tap;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.velsavan.iptv.presenter.MainClickHandler;
import standin.SocialApiServer;

/** A comment's likers, paged; a post's likers; the profiles related to a profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ProfileListsJobsTest {

    private static SocialApiServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        url = server.start(0);
        System.setProperty("rubino.url", url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The first view of the class under the view. */
    private static <T extends View> T first(View view, Class<T> type) {
        // Depth-first search in child order that checks a view before its children and returns
        // null when nothing under it matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void commentLikersPagedPostLikersAndRelatedProfiles() throws Exception {
        OtherAccount author = new OtherAccount(url, "post-author", "post_author");
        String postId = author.addPost();
        String commentId = author.call("addPostComment", "{\"post_id\":\"" + postId + "\",\"content\":\"Nice\"}")
                .getAsJsonObject("comment").get("id").getAsString();
        String likeComment = "{\"post_id\":\"" + postId + "\",\"comment_id\":\"" + commentId + "\",\"action\":\"Like\"}";
        String likePost = "{\"action\":\"Like\",\"target_post_data_ids\":[{\"post_id\":\"" + postId + "\",\"post_profile_id\":\"" + author.profileId + "\"}]}";
        // The author likes its own comment too, so the comment ends with 24 likers: the author
        // plus 23 others.
        author.call("postCommentAction", likeComment);
        // more likers than the server's page of 20
        for (int i = 0; i < 23; i++) {
            OtherAccount liker = new OtherAccount(url, "liker-" + i, "liker_" + i);
            liker.call("postCommentAction", likeComment);
            liker.call("postAction", likePost);
            // Only liker_0 and liker_1 are followed, which is why the related list must hold
            // exactly 2 profiles.
            if (i < 2) {
                author.call("profileAction", "{\"target_profile_id\":\"" + liker.profileId + "\",\"action\":\"Follow\"}");
            }
        }
        LaunchActivity activity = Screens.boot("lists-viewer", "lists_viewer");

        // the author's page, its post
        RubinoProfileObject authorProfile = new RubinoProfileObject();
        authorProfile.setId(author.profileId);
        // Opens the author's page through the app's click handler, with only the id set on the
        // profile object.
        MainClickHandler.getInstance().onRubinoProfileClick(authorProfile, null);
        waitFor(() -> activity.getLastFragment() instanceof RubinoProfileActivity && first(Screens.top(activity), NewPostInGridCell.class) != null);
        // Kept because its action bar holds the menu used at the end, after the post and the lists
        // are closed.
        BaseFragment page = activity.getLastFragment();
        tap(first(Screens.top(activity), NewPostInGridCell.class).photoVideoViews[0]);
        waitFor(() -> first(Screens.top(activity), NewPostCell.class) != null && first(Screens.top(activity), NewPostCell.class).likeCountTextView.isShown());
        NewPostCell post = first(Screens.top(activity), NewPostCell.class);

        // comment likers: the like count of the comment in the comments sheet; both pages
        post.commentCountLinearLayout.performClick();
        // Gives the comments sheet half a second on the main looper's clock to open before polling
        // it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> first(Screens.dialog(), NewCommentCell.class) != null && first(Screens.dialog(), NewCommentCell.class).textViewLikeCount.isShown());
        tap(first(Screens.dialog(), NewCommentCell.class).textViewLikeCount);
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoProfileListActivity);
        RecyclerView likers = (RecyclerView) ((ViewGroup) Screens.top(activity)).getChildAt(0);
        // 24 rows are the 23 likers plus the author, so the count proves that the second page was
        // loaded.
        waitFor(() -> shows(likers, "liker_0") && likers.getAdapter().getItemCount() == 24);
        activity.onBackPressed();

        // post likers: the post's like count
        tap(post.likeCountTextView);
        waitFor(() -> shows(Screens.dialog(), "liker_0"));
        // The post's likers show in a dialog, which is closed here; back then leaves the post for
        // the author's page.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();

        // related profiles, from the author's page menu: those the author follows
        tap(page.actionBar.findViewWithTag(1));
        tap(Screens.dialog(), "Suggested for you");
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoProfileListActivity);
        RecyclerView related = (RecyclerView) ((ViewGroup) Screens.top(activity)).getChildAt(0);
        waitFor(() -> shows(related, "liker_1"));
        // Exactly the two profiles the author follows, with no others mixed in.
        assertEquals(2, related.getAdapter().getItemCount());
    }
}
