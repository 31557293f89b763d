package ir.velsavan.iptv.fragment.rubino;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

import ir.jallavan.ai.AiController;
import ir.jallavan.rubinonew.model.api.UsageTimeExtraData;
import ir.jallavan.rubinonew.model.api.UsageTimeObject;
import syviRel.utilites.MessengerLinkHandler;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;

/**
 * A screen of the social network (and of the assistant). Besides what {@link BaseFragment} has,
 * it colours the navigation bar, reports how long it was on screen (as the page {@link #getName()})
 * and gives its subclasses the assistant controller and the link handler.
 */
public class RubinoBaseFragment extends BaseFragment {

    /** The screen draws over what lies beneath it: its frame gets no background of its own. */
    public boolean transparentBackground;
    /** The screen is shown in a floating bubble rather than full screen; it then leaves out the status bar. */
    public boolean inBubbleMode;
    /** The screen sets its own present and dismiss animations (presentAnimationType, dismissAnimationType). */
    public boolean isCustomAnimation;
    /** Set once the screen's open animation has started; list changes animate only from then on. */
    public boolean fragmentBeginToShow;

    private Integer navigationBarColor;
    private long resumeTime;

    public RubinoBaseFragment() {
    }

    public RubinoBaseFragment(Bundle args) {
        super(args);
    }

    public AiController getAiController() {
        return AccountInstance.getInstance(currentAccount).getAiController();
    }

    public MessengerLinkHandler getMessengerLinkHandler() {
        return MessengerLinkHandler.getInstance(currentAccount);
    }

    /** Identifies what the screen shows (e.g. a profile or post id), null when nothing in particular. */
    public String getKey() {
        return null;
    }

    /** The page name the time on this screen is reported under; null reports nothing. */
    public String getName() {
        return null;
    }

    /** The ids reported with the time on this screen, or null. */
    public UsageTimeExtraData getUsageExtra() {
        return null;
    }

    public boolean isSwipeDownEnabled() {
        return swipeDownEnabled;
    }

    /** Keeps the status bar icons light whatever the screen's colours are. */
    public boolean hasForceLightStatusBar() {
        return false;
    }

    /** The colour of the navigation bar while this screen is on top. */
    public int getNavigationBarColor() {
        if (navigationBarColor != null) {
            return navigationBarColor;
        }
        return isLightStatusBar() ? Color.WHITE : Color.BLACK;
    }

    /** Sets the navigation bar's colour for this screen; it is applied now if the screen is on top. */
    public void setNavigationBarColor(int color) {
        navigationBarColor = color;
        if (parentLayout != null && parentLayout.getLastFragment() == this) {
            applySystemBars();
        }
    }

    /**
     * Closes a story screen opened from this one, i.e. any screen standing above this one in the
     * stack. Returns true when one was closed.
     */
    public boolean closeStoryViewer() {
        if (parentLayout == null) {
            return false;
        }
        int index = parentLayout.fragmentsStack.indexOf(this);
        if (index < 0) {
            return false;
        }
        boolean closed = false;
        while (parentLayout.fragmentsStack.size() > index + 1) {
            parentLayout.removeFragment(parentLayout.getLastFragment());
            closed = true;
        }
        return closed;
    }

    /** Takes this screen off the stack. */
    public void removeSelfFromStack() {
        if (parentLayout != null) {
            parentLayout.removeFragment(this);
        }
    }

    @Override
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        if (isOpen) {
            fragmentBeginToShow = true;
            if (screenView != null && !transparentBackground && screenView.getBackground() == null) {
                screenView.setBackgroundColor(Theme.getColor(isForceBlackTheme ? Theme.key_rubinoWindowBackgroundBlack : Theme.key_windowBackgroundWhite));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTime = SystemClock.elapsedRealtime();
        applySystemBars();
    }

    @Override
    public void onPause() {
        super.onPause();
        reportUsageTime();
    }

    private void applySystemBars() {
        Activity activity = getParentActivity();
        Window window = activity != null ? activity.getWindow() : null;
        if (window == null) {
            return;
        }
        window.setNavigationBarColor(getNavigationBarColor());
        if (hasForceLightStatusBar()) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Sends the seconds since the last resume as one usage record of the page {@link #getName()}. */
    private void reportUsageTime() {
        if (resumeTime == 0) {
            return;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - resumeTime) / 1000);
        resumeTime = 0;
        String name = getName();
        if (name == null || seconds <= 0 || ApplicationLoader.applicationActivity == null) {
            return;
        }
        UsageTimeObject usage = new UsageTimeObject();
        usage.setPage(name);
        usage.setDuration(seconds);
        usage.setExtra_data(getUsageExtra());
        ArrayList<UsageTimeObject> list = new ArrayList<>();
        list.add(usage);
        getRubinoCore().addUsageTime(list, null);
    }
}
