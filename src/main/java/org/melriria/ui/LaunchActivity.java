package org.melriria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;
import ir.velsavan.iptv.activity.MainTabFragment;

/** The one Activity: it shows a stack of {@link BaseFragment} screens, the newest on top. */
public class LaunchActivity extends Activity {

    public final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    public FrameLayout frameLayoutContainer;
    public CompositeDisposable mainCompositeDisposable = new CompositeDisposable();
    public boolean isInBackGround;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLoader.applicationActivity = this;
        if (ApplicationLoader.applicationContext == null) {
            ApplicationLoader.applicationContext = getApplicationContext();
        }
        frameLayoutContainer = new FrameLayout(this);
        setContentView(frameLayoutContainer);
        presentFragment(new MainTabFragment());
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
        fragment.setParentActivity(this);
        if (!fragment.onFragmentCreate()) {
            return false;
        }
        BaseFragment previous = getLastFragment();
        View view = fragment.createView(this);
        fragment.fragmentView = view;
        FrameLayout screen = new FrameLayout(this);
        screen.setClickable(true);
        if (view != null) {
            detach(view);
            screen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (fragment.actionBar != null && fragment.actionBar.getParent() == null) {
            screen.addView(fragment.actionBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        fragment.screenView = screen;
        fragmentsStack.add(fragment);
        frameLayoutContainer.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (previous != null) {
            previous.onPause();
            previous.screenView.setVisibility(View.GONE);
        }
        fragment.onResume();
        return true;
    }

    /** Takes a fragment off the stack and shows the one beneath it. */
    public void removeFragment(BaseFragment fragment) {
        boolean wasTop = fragment == getLastFragment();
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        if (wasTop) {
            fragment.onPause();
        }
        if (fragment.screenView != null) {
            frameLayoutContainer.removeView(fragment.screenView);
        }
        fragment.onFragmentDestroy();
        BaseFragment last = getLastFragment();
        if (wasTop && last != null) {
            last.screenView.setVisibility(View.VISIBLE);
            last.onResume();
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
        if (last != null && !last.onBackPressed()) {
            return;
        }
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
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackGround = true;
        ApplicationLoader.mainInterfacePaused = true;
    }

    @Override
    protected void onDestroy() {
        mainCompositeDisposable.dispose();
        if (ApplicationLoader.applicationActivity == this) {
            ApplicationLoader.applicationActivity = null;
        }
        super.onDestroy();
    }
}
