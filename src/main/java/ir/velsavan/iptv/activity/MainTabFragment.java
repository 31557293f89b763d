package ir.velsavan.iptv.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;

import app.rbmain.a.R;
import ir.jallavan.ai.model.Location;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.vod.domain.model.ListingObject;
import ir.velsavan.iptv.fragment.HomeVodFragment;
import ir.velsavan.iptv.fragment.SetRubinoUserNameFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;

/**
 * The first screen: a content area above a row of tabs. The social tab shows the current
 * profile's page, or the username screen when the account has no profile yet. The home tab shows
 * the video home.
 */
public class MainTabFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    public static final int TAB_HOME = 0;
    public static final int TAB_SOCIAL = 1;

    private static final int[] TAB_TITLES = {R.string.MainTabHome, R.string.MainTabSocial};
    private static final Location[] TAB_LOCATIONS = {Location.Home, Location.Social};

    private final TextView[] tabViews = new TextView[TAB_TITLES.length];
    private FrameLayout contentView;
    private int currentTab = TAB_HOME;
    private BaseFragment tabFragment;
    private boolean profileListLoaded;

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoMyProfileListUpdated);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoMyProfileListUpdated);
        showInTab(null);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoMyProfileListUpdated) {
            profileListLoaded = true;
            if (currentTab == TAB_SOCIAL) {
                showSocialContent();
            }
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(context.getString(R.string.AppName));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        contentView = new FrameLayout(context);
        layout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            final int tab = i;
            TextView tabView = new TextView(context);
            tabView.setText(TAB_TITLES[i]);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tabView.setPadding(0, 24, 0, 24);
            tabView.setOnClickListener(v -> selectTab(tab));
            tabs.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tabViews[i] = tabView;
        }
        layout.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fragmentView = layout;
        selectTab(currentTab);
        return fragmentView;
    }

    public void selectTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i] != null) {
                tabViews[i].setTextColor(i == tab ? 0xff1e88e5 : 0xff757575);
            }
        }
        if (tab == TAB_SOCIAL) {
            showSocialContent();
        } else {
            showHomeContent();
        }
    }

    /** The video home: the "home" listing, with the menu row on top (the menu leaves "home" out). */
    private void showHomeContent() {
        HomeVodFragment home = new HomeVodFragment(new ListingObject("home", "home", getParentActivity().getString(R.string.MainTabHome)));
        home.isHome = true;
        home.hasSearch = true;
        // the home page has its menu row on top, no title bar
        home.setParentLayout((LaunchActivity) getParentActivity());
        home.getActionBar().setAddToContainer(false);
        showInTab(home);
    }

    private void showSocialContent() {
        RubinoProfileObject profile = getRubinoCore().getMyCurrentProfile();
        if (profile != null) {
            showInTab(new RubinoProfileActivity(profile, null));
        } else if (profileListLoaded) {
            showInTab(new SetRubinoUserNameFragment(null));
        } else {
            showInTab(null);
        }
    }

    /** Shows a screen inside the tab's content area, in place of the one shown there. */
    private void showInTab(BaseFragment fragment) {
        if (tabFragment != null) {
            tabFragment.onPause();
            tabFragment.onFragmentDestroy();
            tabFragment = null;
        }
        if (contentView == null) {
            return;
        }
        contentView.removeAllViews();
        if (fragment == null) {
            return;
        }
        View screen = ((LaunchActivity) getParentActivity()).createScreen(fragment);
        if (screen != null) {
            tabFragment = fragment;
            contentView.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            fragment.onResume();
        }
    }

    /** The screen shown in the current tab, if any. */
    public BaseFragment getTabFragment() {
        return tabFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tabFragment != null) {
            tabFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabFragment != null) {
            tabFragment.onPause();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (tabFragment != null) {
            tabFragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (tabFragment != null) {
            tabFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** Where the assistant was opened from, for its welcome suggestions. */
    public Location getAiWelcomeLocation() {
        return TAB_LOCATIONS[currentTab];
    }
}
