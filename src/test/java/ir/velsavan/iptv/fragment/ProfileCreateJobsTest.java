/*
 * Walks a new user through the username, page info, profile type and contact screens of the social
 * tab against a SocialApiServer. Each screen is first given input it refuses, then input that
 * moves on. Every Next is expected to make the next screen the activity's last fragment, and the
 * last one returns to the main fragment. The static helpers search a view tree depth-first and are
 * shared with the other tests in this package.
 */
package ir.velsavan.iptv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.TestViews.shows;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.ProfileTypeEnum;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.SocialApiServer;

/** A new user creates a page through the four setup screens of the social tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreateJobsTest {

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
    public void newUserTypesUsernameNameTypeAndContactsAndGetsThePage() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "create-user");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        click(main.screenView, "Social");
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);
        View screen = main.getTabFragment().screenView;

        // a too-short name is refused with the rule text; a valid one is checked after typing pauses
        type(screen, 0, "abc");
        click(screen, "Next");
        ShadowLooper.idleMainLooper();
        // idleMainLooper runs the posted toast, so the toast read here is the one raised by this
        // Next.
        assertEquals(activity.getString(app.rbmain.a.R.string.UsernameHelp2), ShadowToast.getTextOfLatestToast());
        type(screen, 0, "first_page");
        // Advancing 900 ms lets the delayed check that follows typing run; waitFor then covers the
        // server's reply.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(screen, "first_page is available"));
        // a name edited after its check is not taken before it is checked again
        type(screen, 0, "first_pages");
        click(screen, "Next");
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getLastFragment() instanceof SetRubinoPageInfoFragment);
        type(screen, 0, "first_page");
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(screen, "first_page is available"));
        click(screen, "Next");
        // No waiting is needed here: once the check has confirmed the name, Next opens the info
        // screen immediately.
        assertTrue(activity.getLastFragment() instanceof SetRubinoPageInfoFragment);

        // no name is refused with its message; name and bio move on
        View info = activity.getLastFragment().screenView;
        click(info, "Next");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(app.rbmain.a.R.string.please_enter_page_name), ShadowToast.getTextOfLatestToast());
        // Index 0 is the name field and index 1 the bio, following their depth-first order in the
        // view tree.
        type(info, 0, "First Page");
        type(info, 1, "About my page");
        click(info, "Next");
        assertTrue(activity.getLastFragment() instanceof SetRubinoProfileTypeFragment);

        // Next waits for a type
        View types = activity.getLastFragment().screenView;
        // Next stays disabled until a type is picked; the Business choice is found by its tag.
        assertFalse(find(types, "Next").isEnabled());
        types.findViewWithTag(ProfileTypeEnum.Business).performClick();
        click(types, "Next");
        assertTrue(activity.getLastFragment() instanceof SetRubinoPageContactFragment);

        // a phone number too short is refused with its message; contacts, Next: the page is
        // created and becomes the current profile shown in the tab
        View contacts = activity.getLastFragment().screenView;
        type(contacts, 0, "page@example.com");
        type(contacts, 1, "12");
        click(contacts, "Next");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(app.rbmain.a.R.string.phoneError3), ShadowToast.getTextOfLatestToast());
        type(contacts, 1, "+98 912-345-6789");
        click(contacts, "Next");
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
        assertTrue(activity.getLastFragment() == main);
        RubinoProfileObject current = main.getRubinoCore().getMyCurrentProfile();
        assertEquals("first_page", current.getUsername());
        assertEquals(ProfileTypeEnum.Business, current.getProfile_type());
        // The email and the phone number make two contacts.
        assertEquals(2, current.getProfile_contacts().size());
        // The bio typed on the info screen shows on the new page.
        assertTrue(shows(main.getTabFragment().screenView, "About my page"));
    }

    /**
     * Searches depth-first for the first non-editable TextView whose text equals the given text
     * exactly. EditTexts are skipped, so typed input never matches. Unlike tappable, it also finds
     * hidden views, and it returns null when nothing matches.
     */
    static TextView find(View root, String text) {
        if (root instanceof TextView && !(root instanceof EditText) && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view holding the text that a tap reaches (the text itself or its row), or null. */
    static View tappable(View root, String text) {
        // A hidden view hides its whole subtree, so no match is taken from inside it.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && !(root instanceof EditText) && ((TextView) root).getText().toString().equals(text)) {
            View view = root;
            // Climbs parents until one has a click listener. If no ancestor has one, null is
            // returned for this match, and the caller's loop goes on with the next children.
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.hasOnClickListeners() ? view : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tappable(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (or the row holding it). */
    static void click(View root, String text) {
        // A missing text throws NullPointerException here, while a view without a listener fails
        // the assertion.
        assertTrue(tappable(root, text).performClick());
    }

    static void type(View root, int index, String text) {
        // The index counts EditTexts in depth-first order, hidden ones included.
        field(root, index).setText(text);
    }

    static EditText field(View root, int index) {
        List<EditText> fields = new ArrayList<>();
        collect(root, fields);
        // An index past the last field throws IndexOutOfBoundsException.
        return fields.get(index);
    }

    private static void collect(View view, List<EditText> fields) {
        // The children of an EditText are not searched.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
