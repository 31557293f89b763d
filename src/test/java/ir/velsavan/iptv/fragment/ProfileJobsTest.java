package ir.velsavan.iptv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.shows;
import static testing.TestViews.waitFor;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.SocialApiServer;
import testing.SocialSession;

/** My profile list kept in sync; from the page's menu a new page, switching, the link copied, renaming and editing the name and bio, shown on my page and removing a page; what the social tab shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ProfileJobsTest {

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
    public void switchingAndRemovingPagesChangesTheSocialTab() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "pages-user");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        ProfileCreateJobsTest.click(main.screenView, "Social");
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);
        String first = create(main, "first_page", "First Page");
        // a new page: the page's menu opens the set-up (tested on their own); here the core makes it
        SocialSession.tapMyPageMenu(activity, "New page");
        waitFor(() -> activity.getLastFragment() instanceof SetRubinoUserNameFragment);
        activity.onBackPressed();
        String second = create(main, "second_page", "Second Page");

        // the list loaded again from the server keeps the current page (the tab shows it anew)
        BaseFragment shown = main.getTabFragment();
        core.syncMyProfileListWithServer(null);
        waitFor(() -> core.getMyProfileList().size() == 2 && main.getTabFragment() != shown && shows(main.getTabFragment().screenView, "Second Page"));
        assertEquals(second, core.getMyCurrentProfileId());

        // my other pages are rows of the page's menu
        SocialSession.tapMyPageMenu(activity, "first_page");
        waitFor(() -> shows(main.getTabFragment().screenView, "First Page"));
        SocialSession.tapMyPageMenu(activity, "second_page");
        waitFor(() -> shows(main.getTabFragment().screenView, "Second Page"));

        // copying the page's link
        SocialSession.tapMyPageMenu(activity, "Copy link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.getBaseUrl() + "@second_page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the current page's username edited: a taken one is refused, a free one is checked, confirmed and saved
        SocialSession.tapMyPageMenu(activity, "Edit profile");
        View edit = activity.getLastFragment().screenView;
        ProfileCreateJobsTest.field(edit, 1).performClick();
        View username = activity.getLastFragment().screenView;
        ProfileCreateJobsTest.type(username, 0, "first_page");
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(username, "This username is already taken."));
        ProfileCreateJobsTest.click(username, "Confirm");
        assertTrue(activity.getLastFragment().screenView == username);
        ProfileCreateJobsTest.type(username, 0, "renamed_page");
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(username, "renamed_page is available"));
        ProfileCreateJobsTest.click(username, "Confirm");
        assertTrue(activity.getLastFragment() instanceof RubinoEditProfileFragment);
        ProfileCreateJobsTest.type(edit, 0, "Renamed Page");
        ProfileCreateJobsTest.type(edit, 2, "Boat trips daily");
        activity.getLastFragment().actionBar.findViewWithTag(1).performClick();
        waitFor(() -> "renamed_page".equals(core.getMyCurrentProfile().getUsername()) && activity.getLastFragment() == main);
        // my page shows the profile as saved
        waitFor(() -> shows(main.getTabFragment().screenView, "Renamed Page") && shows(main.getTabFragment().screenView, "Boat trips daily")
                && "renamed_page".equals(main.getTabFragment().actionBar.getTitleTextView().getText().toString()));

        // removing the current page (the settings' last row) goes back to the main one
        SocialSession.tapMyPageMenu(activity, "Settings");
        waitFor(() -> SocialSession.find(activity.getLastFragment().screenView, "Delete page") != null);
        SocialSession.tap(SocialSession.find(activity.getLastFragment().screenView, "Delete page"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProfileCreateJobsTest.click(dialog.getWindow().getDecorView(), activity.getString(app.rbmain.a.R.string.rubinoDeletePage));
        waitFor(() -> core.getMyProfileList().size() == 1 && shows(main.getTabFragment().screenView, "First Page"));
        assertEquals(first, core.getMyCurrentProfileId());
    }

    private static String create(MainTabFragment main, String username, String name) throws InterruptedException {
        CreateProfileInput input = new CreateProfileInput();
        input.setUsername(username);
        input.setName(name);
        main.getRubinoCore().createProfile(input, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity && shows(main.getTabFragment().screenView, name));
        return main.getRubinoCore().getMyCurrentProfileId();
    }
}
