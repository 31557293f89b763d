package org.melriria.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.MessagesStorage;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.LaunchActivity;

import io.reactivex.disposables.CompositeDisposable;
import ir.aaap.messengercore.CoreMainClass;
import ir.jallavan.rubinonew.RubinoCore;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.model.FragmentType;

/**
 * One screen in {@link LaunchActivity}'s stack. Subclasses build their view in {@link #createView};
 * the activity (the fragment's parent layout) presents, finishes and shows its dialogs.
 */
public class BaseFragment {

    private static int lastClassGuid;

    public View fragmentView;
    public ActionBar actionBar;
    /** The frame the activity puts the fragment's view (and bar) in. */
    public View screenView;
    protected Bundle arguments;
    protected int currentAccount = UserConfig.selectedAccount;
    public CompositeDisposable compositeDisposable = new CompositeDisposable();
    /** A number of its own for each fragment, to tag its requests and window settings. */
    protected int classGuid = ++lastClassGuid;
    protected LaunchActivity parentLayout;
    protected Dialog visibleDialog;

    public String fragmentName;
    public FragmentType fragmentType;
    public ActionBarAnimationType presentAnimationType;
    public ActionBarAnimationType dismissAnimationType;
    /** Length of the present and dismiss animations in ms. */
    public float fragmentAnimationDuration;
    /** The point an EXPAND / COLLAPSE animation grows from and shrinks to. */
    public float fragmentPresentOriginX;
    public float fragmentPresentOriginY;
    public boolean isSmallActionBar;
    public boolean isFullScreen;
    public boolean isForceBlackTheme;
    public boolean needLockOrientation;
    public boolean swipeBackEnabled = true;
    public boolean swipeDownEnabled;
    public boolean rtlLayout = LocaleController.isRTL;
    protected boolean inPreviewMode;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public void setParentActivity(LaunchActivity activity) {
        setParentLayout(activity);
    }

    /** Joins the fragment to the activity that holds it, making its action bar on first join. */
    public void setParentLayout(LaunchActivity layout) {
        parentLayout = layout;
        if (actionBar == null && layout != null) {
            actionBar = createActionBar(layout);
        }
    }

    public LaunchActivity getParentLayout() {
        return parentLayout;
    }

    protected ActionBar createActionBar(Context context) {
        ActionBar bar = new ActionBar(context);
        bar.setOccupyStatusBar(!inPreviewMode);
        return bar;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        compositeDisposable.dispose();
        dismissCurrentDialog();
    }

    public View createView(Context context) {
        return null;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    /** The frame that holds this screen's view, e.g. for bulletins shown over it. */
    public FrameLayout getLayoutContainer() {
        return screenView instanceof FrameLayout ? (FrameLayout) screenView : null;
    }

    public Activity getParentActivity() {
        return parentLayout;
    }

    /** The screen's context; before the screen is shown, the app's activity. */
    public Context getContext() {
        return parentLayout != null ? parentLayout : ApplicationLoader.applicationActivity;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    /** Presents a fragment; with removeLast, this one then leaves the stack. */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (!presentFragment(fragment)) {
            return false;
        }
        if (removeLast) {
            finishFragment();
        }
        return true;
    }

    public void finishFragment() {
        if (parentLayout != null) {
            parentLayout.removeFragment(this);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (parentLayout != null) {
            parentLayout.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Shows a dialog over this screen, closing the one shown before. Nothing is shown while the
     * screen has no activity or the activity is finishing.
     */
    public void showDialog(Dialog dialog) {
        if (dialog == null || parentLayout == null || parentLayout.isFinishing()) {
            return;
        }
        dismissCurrentDialog();
        visibleDialog = dialog;
        dialog.show();
    }

    public void dismissCurrentDialog() {
        if (visibleDialog == null) {
            return;
        }
        Dialog dialog = visibleDialog;
        visibleDialog = null;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Colours for this screen's views; null uses the theme's palette. */
    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    /**
     * Switches the screen between the app's palette (true) and a black screen (false), as the
     * story screens use; the screen's frame gets the matching background.
     */
    public void toggleTheme(boolean useAppTheme) {
        isForceBlackTheme = !useAppTheme;
        if (screenView != null) {
            Drawable background = isForceBlackTheme ? new ColorDrawable(Theme.getColor(Theme.key_rubinoWindowBackgroundBlack)) : null;
            screenView.setBackground(background);
        }
    }

    /** A preview screen does not reach under the status bar. */
    public void setInPreviewMode(boolean value) {
        inPreviewMode = value;
        if (actionBar != null) {
            actionBar.setOccupyStatusBar(!value);
        }
    }

    public AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public RubinoCore getRubinoCore() {
        return AccountInstance.getInstance(currentAccount).getRubinoCore();
    }

    public RubinoController getRubinoController() {
        return RubinoController.getInstance(currentAccount);
    }

    public CoreMainClass getCoreMainClass() {
        return AccountInstance.getInstance(currentAccount).getCoreMainClass();
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    /** Whether the status bar icons should be dark: true over a light action bar. */
    public boolean isLightStatusBar() {
        int color = Theme.getColor(Theme.key_actionBarDefault);
        if (actionBar != null && actionBar.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) actionBar.getBackground()).getColor();
        }
        return ColorUtils.calculateLuminance(color) > 0.7f;
    }

    public boolean isSwipeBackEnabled() {
        return swipeBackEnabled;
    }

    /** Whether the screen leaves room for the status bar above its content. */
    public boolean needExtraStatusSpace() {
        return !isFullScreen;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Called when the screen's open (or close) animation starts. */
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
    }

    /** Called once the screen's open (or close) animation has ended. */
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        if (isOpen) {
            onBecomeFullyVisible();
        }
    }

    /** Called when the screen is fully shown on top of the stack. */
    protected void onBecomeFullyVisible() {
    }

    /** Called before the screen's view is taken out of the view that holds it. */
    public void onRemoveFromParent() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Returns true when the back press may close this screen. */
    public boolean onBackPressed() {
        return true;
    }
}
