/*
 * Hosts every screen as a BaseFragment on one stack. Each fragment's view and action bar are
 * wrapped in a ScreenContainer inside frameLayoutContainer. Only the top screen is visible; the
 * ones beneath are hidden and paused. presentFragment pushes and removeFragment pops, each calling
 * the fragment's resume, pause and transition callbacks with no animation and recolouring the
 * system bars for the new top. An AiFloatingViewsLayout lies over all screens. Back presses,
 * activity results, permission results and pauses reach the top fragment, and configuration
 * changes reach every fragment.
 */
package org.melriria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.disposables.CompositeDisposable;
import ir.jallavan.LoadListener;
import ir.jallavan.ai.AiController;
import ir.jallavan.ai.model.AiSettingsObject;
import ir.jallavan.ai.ui.AiActivity;
import ir.velsavan.iptv.activity.MainTabFragment;

/** The one Activity: it shows a stack of {@link BaseFragment} screens, the newest on top. */
public class LaunchActivity extends Activity {

    /**
     * Ordered from bottom to top; the last element is the visible screen.
     */
    public final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    public FrameLayout frameLayoutContainer;
    /** The layer above every screen that holds the assistant's floating views. */
    public AiFloatingViewsLayout aiFloatingViewsLayout;
    /**
     * Disposed in onDestroy.
     */
    public CompositeDisposable mainCompositeDisposable = new CompositeDisposable();
    public boolean isInBackGround;
    /**
     * Set in onPause, so onResume resumes the top fragment only after a real pause and not a
     * second time after presentFragment already did.
     */
    private boolean wasPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A static reference used by getLastFragment2 and showAiLayout; onDestroy clears it only
        // while it still points to this instance.
        ApplicationLoader.applicationActivity = this;
        if (ApplicationLoader.applicationContext == null) {
            ApplicationLoader.applicationContext = getApplicationContext();
        }
        FrameLayout root = new FrameLayout(this);
        frameLayoutContainer = new FrameLayout(this);
        root.addView(frameLayoutContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the screen container, so it lies above every screen.
        aiFloatingViewsLayout = new AiFloatingViewsLayout(this);
        root.addView(aiFloatingViewsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The first screen on the stack.
        presentFragment(new MainTabFragment());
    }

    /**
     * A layer over all screens for the assistant's floating views. It lets touches through where
     * it has no child, and the assistant screen hides it while it is open.
     */
    public static class AiFloatingViewsLayout extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

        /**
         * The assistant's entry: shown when the account has the service and has not turned it
         * off; a floating button over the screens' bottom end when the settings say floating,
         * else a small icon at the top end. A tap opens the assistant from where it sits.
         */
        private final ImageView entryView;
        /**
         * The account is fixed when the layer is built; notifications and controller calls keep
         * using it even if the selected account changes later.
         */
        private final int currentAccount = UserConfig.selectedAccount;

        public AiFloatingViewsLayout(Context context) {
            super(context);
            entryView = new ImageView(context);
            entryView.setImageResource(R.drawable.ic_ai_assistant);
            entryView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            entryView.setContentDescription(context.getString(R.string.AiAssistant));
            entryView.setVisibility(GONE);
            // The centre of the entry view is passed as the point the assistant screen opens from.
            entryView.setOnClickListener(v -> {
                AiActivity fragment = new AiActivity(new Bundle());
                fragment.fragmentPresentOriginX = v.getX() + v.getWidth() / 2f;
                fragment.fragmentPresentOriginY = v.getY() + v.getHeight() / 2f;
                ((LaunchActivity) getContext()).presentFragment(fragment);
            });
            addView(entryView, new LayoutParams(AndroidUtilities.dp(48), AndroidUtilities.dp(48)));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registered on attach and removed on detach, so settings changes are observed only
            // while the layer is in a window.
            NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.aiFloatingSettingsChanged);
            AiController controller = AccountInstance.getInstance(currentAccount).getAiController();
            // The entry is updated after the access check whatever its result, and again once the
            // settings load when access is granted, so its visibility and place follow the loaded
            // settings; a settings failure leaves the entry as it is.
            controller.checkHasAiServiceAccess(new LoadListener<Boolean>() {
                @Override
                public void onResponse(Boolean hasAccess) {
                    updateEntry();
                    if (hasAccess) {
                        controller.getSettings(new LoadListener<AiSettingsObject>() {
                            @Override
                            public void onResponse(AiSettingsObject settings) {
                                updateEntry();
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    updateEntry();
                }
            });
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.aiFloatingSettingsChanged);
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            if (id == NotificationCenter.aiFloatingSettingsChanged) {
                updateEntry();
            }
        }

        private void updateEntry() {
            AiController controller = AccountInstance.getInstance(currentAccount).getAiController();
            // Visibility and placement are read from the controller each time this runs.
            entryView.setVisibility(controller.isIconEnable() ? VISIBLE : GONE);
            LayoutParams params = (LayoutParams) entryView.getLayoutParams();
            // Floating: 56 dp at the bottom end, 16 dp from the side and 72 dp from the bottom.
            // Otherwise: 48 dp at the top end, below the status bar and 4 dp from the side.
            if (controller.isIconFloatable()) {
                params.width = params.height = AndroidUtilities.dp(56);
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.setMargins(0, 0, AndroidUtilities.dp(16), AndroidUtilities.dp(72));
            } else {
                params.width = params.height = AndroidUtilities.dp(48);
                params.gravity = Gravity.TOP | Gravity.END;
                params.setMargins(0, AndroidUtilities.statusBarHeight, AndroidUtilities.dp(4), 0);
            }
            entryView.setLayoutParams(params);
        }

        public void hideAILayout() {
            // Stops a running fade-in so it does not keep changing alpha after the layer is
            // hidden.
            animate().cancel();
            setVisibility(GONE);
        }

        public void showAILayout(boolean animated) {
            animate().cancel();
            // A layer already fully shown is left alone; a partly faded one falls through and is
            // shown again.
            if (getVisibility() == VISIBLE && getAlpha() == 1f) {
                return;
            }
            setVisibility(VISIBLE);
            if (animated) {
                // The fade starts from fully transparent.
                setAlpha(0f);
                animate().alpha(1f).setDuration(200).start();
            } else {
                setAlpha(1f);
            }
        }
    }

    /** Shows the assistant's floating layer again, e.g. when the assistant screen goes away. */
    public static void showAiLayout(boolean animated) {
        // Does nothing when there is no activity or no layer.
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity != null && activity.aiFloatingViewsLayout != null) {
            activity.aiFloatingViewsLayout.showAILayout(animated);
        }
    }

    /**
     * Colours the system bars for the screen on top: {@code light} gives white bars with dark
     * icons, otherwise the bars are black with light icons.
     */
    public void applyTheme(boolean light) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        int color = light ? Color.WHITE : Color.BLACK;
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        View decor = window.getDecorView();
        // Keeps the other system UI flags and switches only the two light-bar flags.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        decor.setSystemUiVisibility(flags);
    }

    public static BaseFragment getLastFragment2() {
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        return activity == null ? null : activity.getLastFragment();
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    public BaseFragment getSecondLastFragment() {
        return fragmentsStack.size() < 2 ? null : fragmentsStack.get(fragmentsStack.size() - 2);
    }

    public boolean presentFragment(BaseFragment fragment) {
        // Read before the push, since afterwards the new fragment is last.
        BaseFragment previous = getLastFragment();
        View screen = createScreen(fragment);
        // A fragment that refuses creation is not pushed, and false is returned.
        if (screen == null) {
            return false;
        }
        fragmentsStack.add(fragment);
        frameLayoutContainer.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The old top is paused and hidden only after the new screen has been added above it.
        if (previous != null) {
            previous.onPause();
            previous.screenView.setVisibility(View.GONE);
        }
        applyTheme(fragment.isLightStatusBar());
        fragment.onResume();
        // Start and end are called one after the other because no transition animation runs.
        fragment.onTransitionAnimationStart(true, false);
        fragment.onTransitionAnimationEnd(true, false);
        return true;
    }

    /**
     * Creates a fragment's screen: its action bar at the top and its view below. Returns null when
     * the fragment refuses to be created.
     */
    public View createScreen(BaseFragment fragment) {
        // The parent activity is set before onFragmentCreate, so the fragment can use it there.
        fragment.setParentActivity(this);
        if (!fragment.onFragmentCreate()) {
            return null;
        }
        View view = fragment.createView(this);
        fragment.fragmentView = view;
        ScreenContainer screen = new ScreenContainer(this, fragment);
        screen.setClickable(true);
        if (view != null) {
            // The view is removed from any earlier parent first; adding a view that still has a
            // parent throws IllegalStateException.
            detach(view);
            screen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The action bar is added after the content so it is drawn above it, and only when the bar
        // allows the container to add it and has no other parent.
        if (fragment.actionBar != null && fragment.actionBar.shouldAddToContainer() && fragment.actionBar.getParent() == null) {
            screen.addView(fragment.actionBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        fragment.screenView = screen;
        return screen;
    }

    /** Takes a fragment off the stack and shows the one beneath it. */
    public void removeFragment(BaseFragment fragment) {
        // Worked out before the removal, which changes which fragment is last.
        boolean wasTop = fragment == getLastFragment();
        // A fragment not on the stack is ignored.
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        if (wasTop) {
            // Only the top fragment is running, so only it is paused; the ones beneath were paused
            // when they were covered.
            fragment.onPause();
        }
        if (fragment.screenView != null) {
            frameLayoutContainer.removeView(fragment.screenView);
        }
        fragment.onFragmentDestroy();
        BaseFragment last = getLastFragment();
        // The new top is shown, its system bars recoloured and it is resumed, with the transition
        // callbacks flagged as going back.
        if (wasTop && last != null) {
            last.screenView.setVisibility(View.VISIBLE);
            applyTheme(last.isLightStatusBar());
            last.onResume();
            last.onTransitionAnimationStart(true, true);
            last.onTransitionAnimationEnd(true, true);
        }
    }

    /**
     * Holds one screen: its action bar at the top, when the screen lets the container add it, and
     * its view below the action bar. Other views added later (e.g. bulletins) lie over the screen.
     */
    private static class ScreenContainer extends FrameLayout {

        private final BaseFragment fragment;

        ScreenContainer(Context context, BaseFragment fragment) {
            super(context);
            this.fragment = fragment;
        }

        private int getActionBarHeight() {
            ActionBar bar = fragment.actionBar;
            // The bar counts only when it belongs to this container and is not GONE.
            return bar != null && bar.getParent() == this && bar.getVisibility() != GONE ? bar.getMeasuredHeight() : 0;
        }

        private View getContentView() {
            View view = fragment.fragmentView;
            return view != null && view.getParent() == this && view.getVisibility() != GONE ? view : null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // FrameLayout first measures every child at full size; the content is then measured
            // again to the height left under the action bar. Example: container 1000, bar 120, so
            // the content is measured at exactly 880.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int actionBarHeight = getActionBarHeight();
            View content = getContentView();
            if (actionBarHeight > 0 && content != null) {
                int height = Math.max(0, getMeasuredHeight() - actionBarHeight);
                measureChildWithMargins(content, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The base layout puts the content at the top; it is moved down here by the bar height
            // plus its top margin.
            super.onLayout(changed, left, top, right, bottom);
            int actionBarHeight = getActionBarHeight();
            View content = getContentView();
            if (actionBarHeight > 0 && content != null) {
                LayoutParams params = (LayoutParams) content.getLayoutParams();
                int childTop = actionBarHeight + params.topMargin;
                content.layout(params.leftMargin, childTop, params.leftMargin + content.getMeasuredWidth(), childTop + content.getMeasuredHeight());
            }
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment last = getLastFragment();
        // The top fragment handles back itself by returning false.
        if (last != null && !last.onBackPressed()) {
            return;
        }
        // With one fragment left, the default handling runs and the activity finishes.
        if (fragmentsStack.size() > 1) {
            last.finishFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInBackGround = false;
        ApplicationLoader.mainInterfacePaused = false;
        // The top screen was resumed when it was shown; it is resumed again only after a pause.
        BaseFragment last = getLastFragment();
        // After a real pause the top fragment is resumed again here.
        if (wasPaused && last != null) {
            last.onResume();
        }
        wasPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackGround = true;
        ApplicationLoader.mainInterfacePaused = true;
        wasPaused = true;
        BaseFragment last = getLastFragment();
        // Only the top fragment is running, so only it is paused.
        if (last != null) {
            last.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every fragment on the stack is told of the change, not only the top one.
        for (int a = 0; a < fragmentsStack.size(); a++) {
            fragmentsStack.get(a).onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        mainCompositeDisposable.dispose();
        // Fragments are destroyed from the top down.
        for (int a = fragmentsStack.size() - 1; a >= 0; a--) {
            fragmentsStack.get(a).onFragmentDestroy();
        }
        fragmentsStack.clear();
        // Cleared only if it still points here; a newer activity may already have replaced it.
        if (ApplicationLoader.applicationActivity == this) {
            ApplicationLoader.applicationActivity = null;
        }
        super.onDestroy();
    }
}
