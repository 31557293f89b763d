package ir.velsavan.iptv.fragment;

import static ir.velsavan.iptv.fragment.ProfileCreateJobsTest.click;
import static ir.velsavan.iptv.fragment.ProfileCreateJobsTest.tappable;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.shows;
import static testing.TestViews.waitFor;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.api.ProfileActionEnum;
import ir.jallavan.rubinonew.model.ProfileStatusEnum;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.presenter.MainClickHandler;
import standin.SocialApiServer;
import syviRel.ServiceLocator;

/** P6: another profile's page: its data; follow requests declined and accepted; follow, unfollow, block, unblock. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageJobsTest {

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

    @Test
    public void privateOwnerAnswersRequestsAndFollowsAndBlocksFromThePage() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "owner-user");
        AppPreferences.getInstance(1).putString(AppPreferences.Key.auth1, "visitor-user");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        click(main.screenView, "Social");
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);
        CreateProfileInput ownerInput = new CreateProfileInput();
        ownerInput.setUsername("owner_page");
        ownerInput.setName("Owner");
        ownerInput.setProfile_status(ProfileStatusEnum.Private);
        main.getRubinoCore().createProfile(ownerInput, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
        String ownerId = main.getRubinoCore().getMyCurrentProfileId();

        // a second account (another user) with a public page asks to follow the private one
        RubinoCore visitorCore = ServiceLocator.getInstance(1).getRubinoCore();
        CreateProfileInput visitorInput = new CreateProfileInput();
        visitorInput.setUsername("visitor_page");
        visitorInput.setName("Visitor");
        visitorInput.setBio("Visiting pages");
        visitorCore.createProfile(visitorInput, null);
        waitFor(() -> visitorCore.getMyCurrentProfileId() != null);
        RubinoProfileObject visitor = new RubinoProfileObject();
        visitor.setId(visitorCore.getMyCurrentProfileId());
        AtomicInteger answered = new AtomicInteger();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> answered.incrementAndGet(), NotificationCenter.rubinoRelationStatusChanged);
        requestToFollow(visitorCore, ownerId, answered);
        AtomicInteger ownerAnswers = new AtomicInteger();
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> ownerAnswers.incrementAndGet(), NotificationCenter.rubinoRelationStatusChanged);

        // the owner opens the visitor's page: its data and the request; Decline
        View page = open(activity, visitor);
        waitFor(() -> shows(page, "Visiting pages") && shows(page, "Decline"));
        click(page, "Decline");
        waitFor(() -> !shows(page, "Decline") && ownerAnswers.get() == 1);

        // asked again: Accept
        requestToFollow(visitorCore, ownerId, answered);
        activity.getLastFragment().finishFragment();
        View again = open(activity, visitor);
        waitFor(() -> shows(again, "Accept"));
        click(again, "Accept");
        waitFor(() -> !shows(again, "Accept") && ownerAnswers.get() == 2);
        waitFor(() -> Boolean.TRUE.equals(visitorSees(visitorCore, ownerId).getRelation_status().is_followed()));

        // follow and unfollow the visitor, then block and unblock from the page's menu
        click(again, "Follow");
        waitFor(() -> tappable(again, "Following") != null);
        click(again, "Following");
        waitFor(() -> tappable(again, "Follow") != null);
        again.findViewWithTag(1).performClick();
        tapInDialog("Block");
        tapInDialog("Block");
        waitFor(() -> tappable(again, "Unblock") != null);
        click(again, "Unblock");
        tapInDialog("Unblock");
        waitFor(() -> tappable(again, "Follow") != null);
    }

    private static void requestToFollow(RubinoCore visitorCore, String ownerId, AtomicInteger answered) throws InterruptedException {
        RubinoProfileObject owner = new RubinoProfileObject();
        owner.setId(ownerId);
        owner.setProfile_status(ProfileStatusEnum.Private);
        int before = answered.get();
        visitorCore.doFollowUnfollowAction(owner, null, null, ProfileActionEnum.Follow);
        waitFor(() -> answered.get() >= before + 2);
    }

    static void tapInDialog(String text) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && tappable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The page as the visitor's account gets it from the server. */
    private static RubinoProfileObject visitorSees(RubinoCore visitorCore, String ownerId) {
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
            throw new AssertionError(e);
        }
        return seen[0];
    }

    private static View open(LaunchActivity activity, RubinoProfileObject profile) throws InterruptedException {
        MainClickHandler.getInstance().onRubinoProfileClick(profile, null);
        waitFor(() -> activity.getLastFragment() instanceof RubinoProfileActivity);
        return activity.getLastFragment().screenView;
    }
}
