package ir.velsavan.iptv.fragment.rubino;

import static org.junit.Assert.assertTrue;
import static testing.TestViews.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.helper.AppPreferences;
import testing.SocialSession;
import testing.TestViews;

/** The start of the profile and settings tests: the program booted with a signed-in account that has one page. */
final class Screens {

    private Screens() {
    }

    /** Boots LaunchActivity, signs in as auth, opens the social tab and creates the page username. */
    static LaunchActivity boot(String auth, String username) throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, auth);
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        main.selectTab(MainTabFragment.TAB_SOCIAL);
        CreateProfileInput input = new CreateProfileInput();
        input.setUsername(username);
        input.setName(username);
        main.getRubinoCore().createProfile(input, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
        return activity;
    }

    /** Goes back to the social tab, opens the settings hub anew from the page's menu (it reads the settings from the server) and taps its row. */
    static void openFromSettings(LaunchActivity activity, String row) throws Exception {
        SocialSession.tapMyPageMenu(activity, "Settings");
        waitFor(() -> TestViews.shows(top(activity), "Tags") && TestViews.shows(top(activity), row));
        ViewGroup list = (ViewGroup) ((ViewGroup) top(activity)).getChildAt(0);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (TestViews.shows(list.getChildAt(i), row)) {
                TestViews.tap(list.getChildAt(i));
                return;
            }
        }
    }

    static View top(LaunchActivity activity) {
        return activity.getLastFragment().getFragmentView();
    }

    /** The shown dialog's window content. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the dialog's button that reads exactly text (its message may hold the same word). */
    static void tapDialogButton(String text) {
        TextView button = button(dialog(), text);
        assertTrue("no button " + text, button != null);
        TestViews.tap(button);
    }

    private static TextView button(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text field under the view. */
    static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen's action bar menu item (its add or done button). */
    static View menuItem(BaseFragment fragment) {
        return ((ViewGroup) fragment.actionBar.createMenu()).getChildAt(0);
    }
}
