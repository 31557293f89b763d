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
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import standin.SocialApiServer;

/** P18: a comment's likers, paged; a post's likers; the profiles related to a profile. */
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
        author.call("postCommentAction", likeComment);
        // more likers than the server's page of 20
        for (int i = 0; i < 23; i++) {
            OtherAccount liker = new OtherAccount(url, "liker-" + i, "liker_" + i);
            liker.call("postCommentAction", likeComment);
            liker.call("postAction", likePost);
            if (i < 2) {
                author.call("profileAction", "{\"target_profile_id\":\"" + liker.profileId + "\",\"action\":\"Follow\"}");
            }
        }
        LaunchActivity activity = Screens.boot("lists-viewer", "lists_viewer");

        // comment likers (the comment list that opens this is not in the code): both pages
        RubinoPostCommentObject comment = new RubinoPostCommentObject();
        comment.setId(commentId);
        activity.presentFragment(new NewRubinoProfileListActivity(postId, comment));
        RecyclerView likers = (RecyclerView) ((ViewGroup) Screens.top(activity)).getChildAt(0);
        waitFor(() -> shows(likers, "liker_0") && likers.getAdapter().getItemCount() == 24);

        // post likers: from a liker (the author) to their page, their post, its like count
        tap(likers, "post_author");
        waitFor(() -> activity.getLastFragment() instanceof RubinoProfileActivity && first(Screens.top(activity), NewPostInGridCell.class) != null);
        tap(first(Screens.top(activity), NewPostInGridCell.class).photoVideoViews[0]);
        waitFor(() -> first(Screens.top(activity), NewPostCell.class) != null && first(Screens.top(activity), NewPostCell.class).likeCountTextView.isShown());
        tap(first(Screens.top(activity), NewPostCell.class).likeCountTextView);
        waitFor(() -> shows(Screens.dialog(), "liker_0"));
        ShadowDialog.getLatestDialog().dismiss();
        while (activity.fragmentsStack.size() > 1) {
            activity.onBackPressed();
        }

        // related profiles: those the author follows
        activity.presentFragment(new NewRubinoProfileListActivity(NewRubinoProfileListActivity.relatedType, author.profileId, new ArrayList<>(), null, true));
        RecyclerView related = (RecyclerView) ((ViewGroup) Screens.top(activity)).getChildAt(0);
        waitFor(() -> shows(related, "liker_1"));
        assertEquals(2, related.getAdapter().getItemCount());
    }
}
