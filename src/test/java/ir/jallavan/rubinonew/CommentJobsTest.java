package ir.jallavan.rubinonew;

import static ir.jallavan.rubinonew.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ir.jallavan.rubinonew.Screens.waitFor;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.disposables.CompositeDisposable;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.AddPostCommentInput;
import ir.jallavan.rubinonew.model.api.AddPostCommentOutput;
import ir.jallavan.rubinonew.model.api.CommentType;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.NewCommentCell;
import ir.velsavan.iptv.fragment.rubino.NewPostCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoCommentListActivity;
import standin.SocialApiServer;
import testing.TestViews;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CommentJobsTest {

    /**
     * Shared by every test in the class; it starts before the first test and stops after the last.
     */
    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // The server's URL goes into the rubino.url system property before any test boots the app.
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Returns the first shown comment cell whose trimmed text equals the given text exactly, or
     * null. An exact match keeps "remark 1" from matching "remark 12". Only rows the list has
     * bound and laid out can be found, so callers scroll first.
     */
    private static NewCommentCell commentCell(View sheet, String text) {
        for (NewCommentCell cell : find(sheet, NewCommentCell.class)) {
            if (cell.isShown() && cell.contentTextview.getText().toString().trim().equals(text)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * The comments sheet of a post lists others' comments over two pages; the owner adds a
     * comment, replies, likes, hides, pins, deletes and reports comments.
     */
    @Test
    public void commentsSheetReadsPagesAddsRepliesLikesHidesPinsDeletesAndReports() throws Exception {
        LaunchActivity activity = PostFixture.boot("post-author");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        PostFixture.createProfile(core, "author");
        String postId = PostFixture.addPost(core, "talk about it");
        RubinoCore other = PostFixture.otherAccount("commenter");
        PostFixture.createProfile(other, "commenter");
        AtomicInteger added = new AtomicInteger();
        // Each comment waits for its own answer before the next is sent, so the 22 comments arrive
        // in order.
        for (int i = 1; i <= 22; i++) {
            other.addPostComment(new AddPostCommentInput(null, core.getMyCurrentProfileId(), postId, "remark " + i, CommentType.Main, null, null, i), null, new LoadListener<AddPostCommentOutput>() {
                @Override
                public void onDidLoad(AddPostCommentOutput output) {
                    added.incrementAndGet();
                }

                @Override
                public void onError(Exception e) {
                }
            }, new CompositeDisposable());
            // A final copy of i is needed because the lambda cannot capture the changing loop
            // variable.
            int count = i;
            waitFor(() -> added.get() == count);
        }

        NewPostCell post = find(PostJobsTest.openFirstPostOfProfile(activity, main), NewPostCell.class).get(0);
        post.commentCountLinearLayout.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View sheet = Screens.sheet();
        RecyclerView list = find(sheet, RecyclerView.class).stream().filter(r -> r.getAdapter() instanceof NewRubinoCommentListActivity.ListAdapter).findFirst().get();
        // After the first page the adapter holds 21 items; scrolling to the last of them loads the
        // second page, which brings the count to 22.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        // This scroll binds the row for the last comment so commentCell can reach it; the list
        // then returns to the top for the steps below.
        list.scrollToPosition(21);
        waitFor(() -> commentCell(sheet, "remark 22") != null);
        list.scrollToPosition(0);

        EditText field = find(sheet, EditText.class).get(0);
        field.setText("my own words");
        Screens.tap(sheet, "Post");
        waitFor(() -> commentCell(sheet, "my own words") != null);
        // The post's counter shows 23: the 22 remarks plus the owner's own comment.
        waitFor(() -> TestViews.shows(post.commentCountTextView, "23"));

        NewCommentCell remark = commentCell(sheet, "remark 1");
        remark.textViewReply.performClick();
        // Reply fills the field with the commenter's profile name and a trailing space; the reply
        // text is appended after it.
        assertEquals("@commenter ", field.getText().toString());
        field.append("thanks");
        Screens.tap(sheet, "Post");
        waitFor(() -> commentCell(sheet, "@commenter thanks") != null);

        // The cell is fetched again for each action, since a rebind can move the comment to
        // another view.
        commentCell(sheet, "remark 1").imageViewLike.performClick();
        waitFor(() -> commentCell(sheet, "remark 1").imageViewLike.isShowingFilledState);
        commentCell(sheet, "remark 1").textViewHide.performClick();
        waitFor(() -> TestViews.shows(commentCell(sheet, "remark 1").textViewHide, "Unhide"));

        // A long press opens a second options sheet, which is why Screens.sheet() is called again
        // here instead of reusing sheet.
        commentCell(sheet, "remark 2").view.performLongClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Pin") != null);
        Screens.tap(Screens.sheet(), "Pin");
        waitFor(() -> commentCell(sheet, "remark 2") != null && commentCell(sheet, "remark 2").pinImageView.isShown());

        commentCell(sheet, "my own words").view.performLongClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Delete") != null);
        Screens.tap(Screens.sheet(), "Delete");
        waitFor(() -> commentCell(sheet, "my own words") == null);

        commentCell(sheet, "remark 3").view.performLongClick();
        waitFor(() -> Screens.label(Screens.sheet(), "Report") != null);
        Screens.tap(Screens.sheet(), "Report");
        waitFor(() -> Screens.label(Screens.sheet(), "Spam") != null);
        Screens.tap(Screens.sheet(), "Spam");
        // A reported comment leaves the list, and the comment deleted earlier has not come back.
        waitFor(() -> commentCell(sheet, "remark 3") == null);
        assertNull(commentCell(sheet, "my own words"));
    }
}
