/*
 * Drives the blocked-profiles screens end to end against a local social server that is started
 * once for the class. The test makes two other accounts and boots the app as a third, and one of
 * the other accounts follows it. The test then blocks that follower from the block list and blocks
 * the other account found through the search field. It goes back to the blocked list, checks that
 * both profiles are there, and unblocks one. Every step polls the current fragment's views with
 * waitFor instead of asserting at once, because screens and server answers arrive later.
 */
package ir.velsavan.iptv.fragment.rubino;

import static org.junit.Assert.assertTrue;
import static testing.TestViews.find;
import static testing.TestViews.shows;
import static testing.TestViews.tap;
import static testing.TestViews.waitFor;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.velsavan.iptv.fragment.RubinoBlockProfilesActivity;
import standin.SocialApiServer;

/** Block a follower and someone found by search, see them in the blocked list, unblock one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class BlockJobsTest {

    private static SocialApiServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // Port 0 lets the server pick a free port; start returns the base URL that both the app
        // and OtherAccount call.
        url = server.start(0);
        // Set in the class setup, before any test boots the app.
        System.setProperty("rubino.url", url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private LaunchActivity activity;

    /**
     * Always the view of the fragment now on top; call it again after each navigation instead of
     * keeping an old view.
     */
    private View top() {
        return Screens.top(activity);
    }

    /** The block or unblock button in the row of the profile with that username. */
    private View buttonOf(String username) {
        View view = find(top(), username);
        // Climbs from the text view that shows the username up to its row cell; the text must sit
        // inside a NewProfileOrHashtagCell.
        while (!(view instanceof NewProfileOrHashtagCell)) {
            view = (View) view.getParent();
        }
        return ((NewProfileOrHashtagCell) view).blockOrUnblockButton;
    }

    @Test
    public void followerAndSearchedProfileBlockedThenOneUnblocked() throws Exception {
        OtherAccount fan = new OtherAccount(url, "fan-account", "fan_one");
        new OtherAccount(url, "stranger-account", "stranger_two");
        activity = Screens.boot("blocking-user", "blocking_user");
        // Sent after boot because my profile id exists only once Screens.boot has created the
        // page; it makes fan_one my follower, so fan_one is listed without a search.
        fan.call("profileAction", "{\"target_profile_id\":\"" + activity.getLastFragment().getRubinoCore().getMyCurrentProfileId() + "\",\"action\":\"Follow\"}");

        Screens.openFromSettings(activity, "Blocked profiles");
        waitFor(() -> shows(top(), "You have not blocked anyone"));

        // block a follower, then someone found by search
        tap(Screens.menuItem(activity.getLastFragment()));
        assertTrue(activity.getLastFragment() instanceof RubinoBlockProfilesActivity);
        waitFor(() -> shows(top(), "fan_one"));
        tap(buttonOf("fan_one"));
        Screens.tapDialogButton("Block");
        // The row's button text turning to Unblock confirms the block went through.
        waitFor(() -> shows(buttonOf("fan_one"), "Unblock"));
        Screens.field(top()).setText("stranger");
        waitFor(() -> shows(top(), "stranger_two"));
        // the field cleared and the same text typed again finds them again
        Screens.field(top()).setText("");
        waitFor(() -> !shows(top(), "stranger_two"));
        Screens.field(top()).setText("stranger");
        waitFor(() -> shows(top(), "stranger_two"));
        tap(buttonOf("stranger_two"));
        Screens.tapDialogButton("Block");
        waitFor(() -> shows(buttonOf("stranger_two"), "Unblock"));

        // both are in the blocked list; unblock one
        activity.onBackPressed();
        waitFor(() -> shows(top(), "fan_one") && shows(top(), "stranger_two"));
        tap(buttonOf("fan_one"));
        Screens.tapDialogButton("Unblock");
        // Only the unblocked profile leaves the list; the other stays.
        waitFor(() -> !shows(top(), "fan_one") && shows(top(), "stranger_two"));
    }
}
