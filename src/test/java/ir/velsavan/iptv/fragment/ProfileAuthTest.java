/*
 * Saves a profile while no auth is set, then opens the social tab. It waits until the tab shows
 * RubinoProfileActivity and the core has no current profile. The saved profile must then be gone
 * from RubinoAppPreferences.
 */
package ir.velsavan.iptv.fragment;

import static org.junit.Assert.assertNull;
import static testing.TestViews.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.jallavan.rubinonew.RubinoAppPreferences;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import standin.SocialApiServer;

/** A refused auth (CoreMainClass.onInvalidAuth) drops the account's social data, as signing out does. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAuthTest {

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
    public void refusedAuthDropsThePageOfTheEarlierSession() throws Exception {
        // a page left from an earlier session, while the account is signed out (no auth)
        RubinoProfileObject old = new RubinoProfileObject();
        old.setId("old-page");
        old.setName("Old Page");
        // Saved before the activity is built, so the app starts with this profile in its
        // preferences.
        RubinoAppPreferences.getInstance(0).setRubinoCurrentProfileObject(old);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        // Taps the view that handles clicks for the Social label, using the helper from
        // ProfileCreateJobsTest.
        ProfileCreateJobsTest.click(main.screenView, "Social");
        // Both conditions are waited for together, so the check below runs only once the tab has
        // switched and the core holds no profile.
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity && core.getMyCurrentProfile() == null);
        assertNull(RubinoAppPreferences.getInstance(0).getRubinoCurrentProfileObject());
    }
}
