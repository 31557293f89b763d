/*
 * Checks that a user with no page who opens the social tab sees the username screen, and that
 * creating a profile through the tab's RubinoCore then swaps in that profile's page. A
 * SocialApiServer is started once for the whole class, and its URL is put into the rubino.url
 * system property before any activity is built.
 */
package ir.velsavan.iptv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.fragment.SetRubinoUserNameFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.SocialApiServer;
import testing.TestViews;

import static testing.TestViews.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SocialTabTest {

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
    public void socialTabShowsUsernameScreenThenTheNewProfilesPage() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "social-tab-user");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();

        main.selectTab(MainTabFragment.TAB_SOCIAL);
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);

        CreateProfileInput input = new CreateProfileInput();
        input.setUsername("first_page");
        input.setName("First Page");
        // The profile is created on the core directly, with a null second argument, instead of
        // through the setup screens.
        main.getRubinoCore().createProfile(input, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
        // The social tab stays selected across the fragment swap.
        assertEquals(MainTabFragment.TAB_SOCIAL, main.getCurrentTab());
        // The new page's name appears on its own screen.
        assertTrue(TestViews.shows(main.getTabFragment().screenView, "First Page"));
    }
}
