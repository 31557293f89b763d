package ir.velsavan.iptv.fragment.rubino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.find;
import static testing.TestViews.shows;
import static testing.TestViews.tap;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.LaunchActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.api.PrivacyContactsEnum;
import ir.jallavan.rubinonew.model.api.RubinoMutedNotifEnum;
import ir.jallavan.rubinonew.model.api.StoryAllowReplyEnum;
import ir.jallavan.rubinonew.ui.RubinoCloseFriendsListActivity;
import ir.jallavan.rubinonew.ui.RubinoTextSettingsCell;
import ir.velsavan.iptv.fragment.RubinoBookmarkedPostsActivity;
import ir.velsavan.iptv.fragment.messanger.RubinoStorySettingsActivity;
import standin.SocialApiServer;
import testing.SocialSession;

/** The settings hub, notification mutes, hidden counts and story replies, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class SettingsJobsTest {

    private static SocialApiServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        String url = server.start(0);
        port = Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1"));
        System.setProperty("rubino.url", url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private LaunchActivity activity;
    private RubinoCore core;

    /** Boots the program as a signed-in account with one page, and opens that page's settings hub from its menu. */
    private View openSettings(String auth) throws Exception {
        activity = Screens.boot(auth, auth.replace('-', '_'));
        core = activity.getLastFragment().getRubinoCore();
        SocialSession.tapMyPageMenu(activity, "Settings");
        waitFor(() -> core.getProfileSettingsSharedPref() != null && shows(top(), "Tags"));
        return top();
    }

    private View top() {
        return Screens.top(activity);
    }

    /** The hub's row (not its section header) that shows the text. */
    private View settingsRow(String text) {
        ViewGroup list = (ViewGroup) ((ViewGroup) top()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof RubinoTextSettingsCell && shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private TextCheckCell switchOf(String text) {
        View view = find(top(), text);
        while (!(view instanceof TextCheckCell)) {
            view = (View) view.getParent();
        }
        return (TextCheckCell) view;
    }

    /** One flow (the app keeps its state in statics): hub rows, mutes and their rollback, hidden counts, story replies. */
    @Test
    public void settingsHubAndTheSettingsItOpens() throws Exception {
        // the hub's rows open their screens; a privacy row's choice is saved
        View hub = openSettings("hub-owner");
        tap(hub, "Saved");
        assertTrue(activity.getLastFragment() instanceof RubinoBookmarkedPostsActivity);
        activity.onBackPressed();
        tap(top(), "Close friends");
        assertTrue(activity.getLastFragment() instanceof RubinoCloseFriendsListActivity);
        activity.onBackPressed();
        tap(top(), "Direct");
        assertTrue(shows(Screens.dialog(), "Who can message you"));
        tap(Screens.dialog(), "Nobody");
        Screens.tapDialogButton("Confirm");
        // the stored settings are the server's answer
        waitFor(() -> core.getProfileSettingsSharedPref().getMessage_allowed() == PrivacyContactsEnum.NoOne);
        assertTrue(shows(top(), "Nobody"));
        tap(top(), "Comments");
        assertTrue(shows(Screens.dialog(), "Who can comment"));
        Screens.tapDialogButton("Cancel");

        // a mute is saved; on an unreachable server the switch rolls back and a message shows
        tap(settingsRow("Notifications"));
        TextCheckCell likes = switchOf("Likes");
        assertTrue(likes.isChecked());
        tap(likes);
        assertFalse(likes.isChecked());
        waitFor(() -> Boolean.TRUE.equals(core.getProfileSettingsSharedPref().getMuted_notif().get(RubinoMutedNotifEnum.like)));
        server.stop();
        TextCheckCell comments = switchOf("Comments");
        tap(comments);
        assertFalse(comments.isChecked());
        // the app retries a failed call 1, 2 and 4 s later before it gives up
        waitFor(12000, comments::isChecked);
        assertEquals("Could not save the settings.", ShadowToast.getTextOfLatestToast());
        server.start(port);
        assertFalse(core.getProfileSettingsSharedPref().getMuted_notif().get(RubinoMutedNotifEnum.comment));
        activity.onBackPressed();

        // hide like counts profile-wide
        tap(top(), "Post statistics");
        TextCheckCell hideLikes = switchOf("Hide like counts");
        assertFalse(hideLikes.isChecked());
        tap(hideLikes);
        waitFor(() -> Boolean.TRUE.equals(core.getProfileSettingsSharedPref().getHide_like_count()));
        assertFalse(core.getProfileSettingsSharedPref().getHide_share_count());
        activity.onBackPressed();
        activity.onBackPressed();

        // who can reply to stories (no file opens this screen)
        activity.presentFragment(new RubinoStorySettingsActivity());
        waitFor(() -> shows(top(), "Story replies"));
        tap(top(), "Story replies");
        tap(Screens.dialog(), "Followers you follow back");
        Screens.tapDialogButton("Confirm");
        waitFor(() -> core.getProfileSettingsSharedPref().getStory_allow_reply() == StoryAllowReplyEnum.FollowersFollowBack);
        assertTrue(shows(top(), "Followers you follow back"));
    }
}
