package ir.velsavan.iptv.fragment;

import static ir.velsavan.iptv.fragment.ProfileCreateJobsTest.click;
import static ir.velsavan.iptv.fragment.ProfileCreateJobsTest.tappable;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.shows;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.reactivex.disposables.CompositeDisposable;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.api.ProfileActionEnum;
import ir.jallavan.rubinonew.model.ProfileStatusEnum;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.InputPictureFileObject;
import ir.jallavan.rubinonew.model.InputPostFileObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.AddPostInput;
import ir.jallavan.rubinonew.model.api.AddPostOutput;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoProfileListActivity;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.presenter.MainClickHandler;
import standin.SocialApiServer;
import syviRel.ServiceLocator;
import testing.SocialSession;

/**
 * Another profile's page: its data and posts, paged; follow requests declined and accepted; follow, unfollow,
 * block, unblock; on my page the counts as the server keeps them, and my followers and following lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageJobsTest {

    /**
     * Started once for the class and shared by its tests; the app finds it through the
     * "rubino.url" system property.
     */
    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // Set in the class setup, so the property is in place before the test builds the activity.
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test of the class has finished.
        server.stop();
    }

    @Test
    public void privateOwnerAnswersRequestsAndFollowsAndBlocksFromThePage() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Accounts 0 and 1 get different auth values, so the two cores act as two separate users
        // against the same server.
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "owner-user");
        AppPreferences.getInstance(1).putString(AppPreferences.Key.auth1, "visitor-user");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        click(main.screenView, "Social");
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);
        CreateProfileInput ownerInput = new CreateProfileInput();
        ownerInput.setUsername("owner_page");
        ownerInput.setName("Owner");
        // The private status is what makes the visitor's Follow a request the owner must answer,
        // as the Decline and Accept steps below expect.
        ownerInput.setProfile_status(ProfileStatusEnum.Private);
        main.getRubinoCore().createProfile(ownerInput, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
        // Read only after the profile screen appears; requestToFollow and visitorSees use it to
        // address the owner's page.
        String ownerId = main.getRubinoCore().getMyCurrentProfileId();

        // a second account (another user) with a public page asks to follow the private one
        RubinoCore visitorCore = ServiceLocator.getInstance(1).getRubinoCore();
        CreateProfileInput visitorInput = new CreateProfileInput();
        visitorInput.setUsername("visitor_page");
        visitorInput.setName("Visitor");
        visitorInput.setBio("Visiting pages");
        visitorCore.createProfile(visitorInput, null);
        // Creation is asynchronous, and the loop below needs the visitor's id.
        waitFor(() -> visitorCore.getMyCurrentProfileId() != null);
        // Only the id is set; the page opened from it later shows the bio "Visiting pages", so its
        // data comes from the server.
        RubinoProfileObject visitor = new RubinoProfileObject();
        visitor.setId(visitorCore.getMyCurrentProfileId());
        // 24 posts, more than the page's 21 to a load
        for (int i = 0; i < 24; i++) {
            // Each call waits until its post is added, so the 24 posts are made one after another.
            sharePhoto(visitorCore, visitor.getId());
        }
        // Counts the visitor account's relation notifications; it is registered before the first
        // request because requestToFollow waits on it.
        AtomicInteger answered = new AtomicInteger();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> answered.incrementAndGet(), NotificationCenter.rubinoRelationStatusChanged);
        requestToFollow(visitorCore, ownerId, answered);
        AtomicInteger ownerAnswers = new AtomicInteger();
        // Registered after the first request, so it counts the owner's answers: the test expects 1
        // after Decline and 2 after Accept.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> ownerAnswers.incrementAndGet(), NotificationCenter.rubinoRelationStatusChanged);

        // the owner opens the visitor's page: its data and the request; Decline
        View page = open(activity, visitor);
        // Waiting for both texts makes sure the page has loaded the visitor's data and the pending
        // request.
        waitFor(() -> shows(page, "Visiting pages") && shows(page, "Decline"));
        click(page, "Decline");
        // The button going away shows that the UI took the answer, and the count shows that the
        // notification fired.
        waitFor(() -> !shows(page, "Decline") && ownerAnswers.get() == 1);

        // asked again: Accept
        requestToFollow(visitorCore, ownerId, answered);
        // The page opened before the second request is closed and a fresh one is opened, so the
        // new request is loaded.
        activity.getLastFragment().finishFragment();
        View request = open(activity, visitor);
        waitFor(() -> shows(request, "Accept"));
        click(request, "Accept");
        waitFor(() -> !shows(request, "Accept") && ownerAnswers.get() == 2);
        // Checked from the visitor's side with a fresh server fetch, not from the owner's screen.
        waitFor(() -> Boolean.TRUE.equals(visitorSees(visitorCore, ownerId).getRelation_status().is_followed()));

        // my page counts the new follower; its followers count lists them, and the visitor's page opens from there
        activity.getLastFragment().finishFragment();
        View mine = main.getTabFragment().screenView;
        // The count helper reads the number shown above the "Followers" title.
        waitFor(() -> "1".equals(count(mine, "Followers")));
        click(mine, "Followers");
        // A tappable row means the list has loaded, not just that the screen was pushed.
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoProfileListActivity && tappable(activity.getLastFragment().screenView, "visitor_page") != null);
        click(activity.getLastFragment().screenView, "visitor_page");
        waitFor(() -> activity.getLastFragment() instanceof RubinoProfileActivity);
        View again = activity.getLastFragment().screenView;

        // the grid's end loads the next posts (an eighth row)
        RecyclerView list = SocialSession.find(again, RecyclerView.class);
        // A grid cell showing means the first load of posts has arrived.
        waitFor(() -> grid(again) != null);
        // The wait passes only once position 8 holds a grid cell, so posts beyond the first 21
        // must have loaded.
        list.scrollToPosition(8);
        waitFor(() -> list.findViewHolderForAdapterPosition(8) != null && list.findViewHolderForAdapterPosition(8).itemView instanceof NewPostInGridCell);
        // Scrolling back re-attaches the header and the first grid row, which the next steps tap.
        list.scrollToPosition(0);

        // the visitor's post shows in the page's grid and opens with its related posts
        waitFor(() -> grid(again) != null && tappable(again, "Follow") != null);
        // The first post cell of the grid; the push it causes is checked right away with no wait.
        grid(again).getChildAt(0).performClick();
        assertTrue(activity.getLastFragment() instanceof NewRubinoPostListActivity);
        activity.getLastFragment().finishFragment();

        // follow and unfollow the visitor, then block and unblock from the page's menu
        click(again, "Follow");
        waitFor(() -> tappable(again, "Following") != null);
        // Tapping "Following" unfollows, so the button goes back to "Follow".
        click(again, "Following");
        waitFor(() -> tappable(again, "Follow") != null);
        // The action bar item tagged 1 opens the page's menu.
        activity.getLastFragment().actionBar.findViewWithTag(1).performClick();
        // The first "Block" picks the menu entry; the second confirms it in the dialog that
        // follows.
        tapInDialog("Block");
        tapInDialog("Block");
        waitFor(() -> tappable(again, "Unblock") != null);
        // "Unblock" is tapped on the page and then confirmed in its dialog.
        click(again, "Unblock");
        tapInDialog("Unblock");
        waitFor(() -> tappable(again, "Follow") != null);

        // followed again: my following count lists the visitor
        click(again, "Follow");
        waitFor(() -> tappable(again, "Following") != null);
        activity.getLastFragment().finishFragment();
        // mine is still my page's view from before, now on top again.
        click(mine, "Following");
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoProfileListActivity && shows(activity.getLastFragment().screenView, "visitor_page"));
    }

    /** The number over the title in a page's header. */
    private static String count(View page, String title) {
        // tappable returns the view that holds the title; its first child is the number's
        // TextView, for example "1" after one accepted follower.
        return ((TextView) ((ViewGroup) tappable(page, title)).getChildAt(0)).getText().toString();
    }

    private static void requestToFollow(RubinoCore visitorCore, String ownerId, AtomicInteger answered) throws InterruptedException {
        // A local object with only the id and the private status set, the status being what the
        // owner's page has.
        RubinoProfileObject owner = new RubinoProfileObject();
        owner.setId(ownerId);
        owner.setProfile_status(ProfileStatusEnum.Private);
        // The count before the call, so the wait measures only what this request adds.
        int before = answered.get();
        visitorCore.doFollowUnfollowAction(owner, null, null, ProfileActionEnum.Follow);
        // Waits until the visitor's notifications have grown by at least two since this call.
        waitFor(() -> answered.get() >= before + 2);
    }

    /** The visitor uploads a photo (requestSendFile, sendFile) and posts it. */
    private static void sharePhoto(RubinoCore core, String profileId) throws InterruptedException {
        // A one-element array lets the nested callbacks set the flag that the wait below reads.
        boolean[] posted = {false};
        byte[] bytes = {1, 2, 3, 4};
        RequestSendFileInput request = new RequestSendFileInput();
        // The reserved size matches the four bytes sent below.
        request.setFile_size((long) bytes.length);
        core.requestSendFile(profileId, request, new Listener<RequestSendFileOutput>(reserved -> {
            // The send part is built from the reservation's hash, file id and upload URL.
            SendFileInput part = new SendFileInput(1, 1, reserved.getHash_file_request(), reserved.getFile_id(), reserved.getUpload_url());
            core.sendBytes(profileId, bytes, part, new CompositeDisposable(), new Listener<SendFileOutput>(sent -> {
                // Pairs the reserved file id with the hash the server returned for the bytes it
                // received.
                InputFileObject file = new InputFileObject(reserved.getFile_id(), sent.getHash_file_receive());
                AddPostInput post = new AddPostInput();
                post.setFile_list(new ArrayList<>(List.of(new InputPostFileObject(RubinoFileTypeEnum.Picture, new InputPictureFileObject(file, file), null, null, null, null))));
                post.setType(PostTypeEnum.Simple);
                post.setWidth(100);
                post.setHeight(100);
                // The flag is set only here, after all three calls succeed.
                core.addPost(profileId, post, new Listener<AddPostOutput>(added -> posted[0] = true));
            }));
        }));
        // Any error along the chain is dropped by Listener, so a failed upload leaves this wait
        // unmet.
        waitFor(() -> posted[0]);
    }

    /**
     * Adapts a Consumer to the core's load callback so calls can be chained as lambdas.
     */
    private static class Listener<T> implements LoadListener<T> {
        private final Consumer<T> onLoad;

        Listener(Consumer<T> onLoad) {
            this.onLoad = onLoad;
        }

        @Override
        public void onDidLoad(T result) {
            onLoad.accept(result);
        }

        /**
         * Errors are ignored; callers see a failure only as a wait that never passes.
         */
        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * Depth-first search in child order that returns the first NewPostInGridCell at or under view,
     * or null.
     */
    private static NewPostInGridCell grid(View view) {
        if (view instanceof NewPostInGridCell) {
            return (NewPostInGridCell) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NewPostInGridCell cell = grid(((ViewGroup) view).getChildAt(i));
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Package-private so other tests in this package can use it.
     */
    static void tapInDialog(String text) throws InterruptedException {
        // The latest dialog must be showing and hold the text, because a confirm dialog can
        // replace a menu dialog between taps.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && tappable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The page as the visitor's account gets it from the server. */
    private static RubinoProfileObject visitorSees(RubinoCore visitorCore, String ownerId) {
        // A one-element array holds the result that the callback writes.
        RubinoProfileObject[] seen = new RubinoProfileObject[1];
        visitorCore.getProfileInfo(ownerId, null, true, new LoadListener<RubinoProfileObject>() {
            @Override
            public void onDidLoad(RubinoProfileObject result) {
                seen[0] = result;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        try {
            waitFor(() -> seen[0] != null);
        } catch (InterruptedException e) {
            // Turned into an AssertionError because the method declares no checked exception and
            // is called inside a waitFor condition.
            throw new AssertionError(e);
        }
        return seen[0];
    }

    private static View open(LaunchActivity activity, RubinoProfileObject profile) throws InterruptedException {
        // Opens the page through the app's own click handler, as a tap elsewhere in the app would.
        MainClickHandler.getInstance().onRubinoProfileClick(profile, null);
        waitFor(() -> activity.getLastFragment() instanceof RubinoProfileActivity);
        return activity.getLastFragment().screenView;
    }
}
