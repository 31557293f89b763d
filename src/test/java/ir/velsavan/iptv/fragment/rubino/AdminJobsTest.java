package ir.velsavan.iptv.fragment.rubino;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ir.jallavan.rubinonew.ui.RubinoAdminAccessActivity;
import ir.jallavan.rubinonew.ui.RubinoSelectAdminListActivity;
import standin.SocialApiServer;
import testing.SocialSession;

/** Pick an admin with search, set and change their permissions, list and remove them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class AdminJobsTest {

    private static SocialApiServer server;
    /**
     * Kept so the other accounts can be created against the same server.
     */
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

    @Test
    public void adminPickedBySearchGivenPermissionsChangedAndRemoved() throws Exception {
        // These accounts give the picker rows to list and search.
        new OtherAccount(url, "candidate-one", "candidate_one");
        new OtherAccount(url, "candidate-two", "candidate_two");
        LaunchActivity activity = Screens.boot("admins-owner", "admins_owner");
        SocialSession.tapMyPageMenu(activity, "Settings");
        waitFor(() -> shows(Screens.top(activity), "Admins"));

        // no admins yet, so the row opens the picker; a search narrows it
        tap(Screens.top(activity), "Admins");
        waitFor(() -> activity.getLastFragment() instanceof RubinoSelectAdminListActivity);
        waitFor(() -> shows(Screens.top(activity), "candidate_one"));
        Screens.field(Screens.top(activity)).setText("two");
        // Advances the main looper by 600 ms so that delayed search work queued there can run
        // before the wait.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(Screens.top(activity), "candidate_two") && !shows(Screens.top(activity), "candidate_one"));
        // cancelled, then the same text searched again
        tap(Screens.top(activity), activity.getString(app.rbmain.a.R.string.rubinoActionCancel));
        Screens.field(Screens.top(activity)).setText("two");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(Screens.top(activity), "candidate_two") && !shows(Screens.top(activity), "candidate_one"));
        tap(Screens.top(activity), "candidate_two");
        // Asserted with no wait, so the tap opens the access screen at once.
        assertTrue(activity.getLastFragment() instanceof RubinoAdminAccessActivity);

        // grant one permission; the admin list replaces the screen
        waitFor(() -> shows(Screens.top(activity), "Manage posts"));
        tap(Screens.top(activity), "Manage posts");
        // The switch must show as on before saving.
        waitFor(() -> switchOn(activity, "Manage posts"));
        tap(Screens.menuItem(activity.getLastFragment()));
        // A 10-second limit for the save to return to the admin list.
        waitFor(10000, () -> activity.getLastFragment() instanceof NewRubinoProfileListActivity);
        waitFor(() -> shows(Screens.top(activity), "candidate_two"));

        // the admin's permissions as the server keeps them, changed
        tap(Screens.top(activity), "candidate_two");
        assertTrue(activity.getLastFragment() instanceof RubinoAdminAccessActivity);
        waitFor(() -> switchOn(activity, "Manage posts"));
        // A permission not yet granted must read as off.
        assertFalse(switchOn(activity, "Manage stories"));
        tap(Screens.top(activity), "Manage stories");
        waitFor(() -> switchOn(activity, "Manage stories"));
        tap(Screens.menuItem(activity.getLastFragment()));
        waitFor(10000, () -> activity.getLastFragment() instanceof NewRubinoProfileListActivity);
        tap(Screens.top(activity), "candidate_two");
        waitFor(() -> switchOn(activity, "Manage stories") && switchOn(activity, "Manage posts"));

        // remove the admin
        tap(Screens.top(activity), "Remove");
        // The second "Remove" confirms in the dialog.
        Screens.tapDialogButton("Remove");
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoProfileListActivity);
        waitFor(() -> shows(Screens.top(activity), "No admins yet"));
    }

    /**
     * Walks up from the view showing the text to the nearest TextCheckCell and reads its state;
     * false if there is no such cell.
     */
    private static boolean switchOn(LaunchActivity activity, String text) {
        View view = testing.TestViews.find(Screens.top(activity), text);
        while (view != null && !(view instanceof org.melriria.ui.Cells.TextCheckCell)) {
            view = (View) view.getParent();
        }
        return view != null && ((org.melriria.ui.Cells.TextCheckCell) view).isChecked();
    }
}
