package ir.velsavan.iptv.fragment.rubino;

import static org.junit.Assert.assertTrue;
import static testing.TestViews.shows;
import static testing.TestViews.tap;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.ui.cells.RubinoProfileCell;
import ir.jallavan.rubinonew.ui.RubinoSelectAdminListActivity;
import standin.SocialApiServer;

/** Choose the profile that receives my direct messages; answer another page's request to receive its messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class MessageJobsTest {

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

    private LaunchActivity activity;
    /**
     * The booted app's social core, kept to read my own profile id.
     */
    private RubinoCore core;

    private View top() {
        return Screens.top(activity);
    }

    private void openFromSettings(String row) throws Exception {
        Screens.openFromSettings(activity, row);
    }

    @Test
    public void messageReceiverChosenAndRemovedAndAnOwnersRequestAnswered() throws Exception {
        OtherAccount other = new OtherAccount(url, "other-page", "other_page");
        activity = Screens.boot("message-user", "message_user");
        core = activity.getLastFragment().getRubinoCore();
        // My profile id is the target of every call the other page makes below.
        String me = core.getMyCurrentProfileId();

        // no receiver yet (my own page is the default); choose the other page
        openFromSettings("Messages");
        // "Default" means no other page receives my messages yet.
        waitFor(() -> shows(top(), "Default"));
        tap(Screens.menuItem(activity.getLastFragment()));
        assertTrue(activity.getLastFragment() instanceof RubinoSelectAdminListActivity);
        waitFor(() -> shows(top(), "other_page"));
        tap(top(), "other_page");
        // Picking the page returns to the profile list, where the choice shows as waiting until
        // the other page accepts.
        waitFor(() -> activity.getLastFragment() instanceof NewRubinoProfileListActivity);
        waitFor(() -> shows(top(), "other_page") && shows(top(), "Waiting"));
        // the other page accepts; then I remove it
        other.call("settingMessageOwnerAction", "{\"target_profile_id\":\"" + me + "\",\"action\":\"Accept\"}");
        // Reopened so that the screen reloads the receiver, now accepted, from the server.
        openFromSettings("Messages");
        // The receiver is expected as the first row of the first child; waiting on its type covers
        // the time the list takes to load.
        waitFor(() -> ((ViewGroup) ((ViewGroup) top()).getChildAt(0)).getChildAt(0) instanceof RubinoProfileCell);
        RubinoProfileCell receiver = (RubinoProfileCell) ((ViewGroup) ((ViewGroup) top()).getChildAt(0)).getChildAt(0);
        // The trash icon only counts once it is actually shown.
        waitFor(() -> receiver.imageViewTrashBin.isShown());
        tap(receiver.imageViewTrashBin);
        Screens.tapDialogButton("Remove");
        waitFor(() -> shows(top(), "Default") && !shows(top(), "other_page"));

        // the other page asks me to receive its messages; I deny, then accept and remove
        String request = "{\"settings\":{\"message_receiver_profile_id\":\"" + me + "\"},\"updated_parameters\":[\"message_receiver_profile_id\"]}";
        other.call("setProfileSetting", request);
        openFromSettings("Message receivers");
        waitFor(() -> shows(top(), "other_page") && shows(top(), "Accept"));
        // Cancel declines the request, and its row disappears.
        tap(top(), "Cancel");
        waitFor(() -> !shows(top(), "other_page"));
        other.call("setProfileSetting", request);
        openFromSettings("Message receivers");
        waitFor(() -> shows(top(), "Accept"));
        tap(top(), "Accept");
        // After accepting, the Accept button gives way to Remove.
        waitFor(() -> !shows(top(), "Accept") && shows(top(), "Remove"));
        tap(top(), "Remove");
        Screens.tapDialogButton("Remove");
        waitFor(() -> !shows(top(), "other_page"));
    }
}
