package ir.velsavan.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.ui.ActionBar.BaseFragment;

import app.rbmain.a.R;

/**
 * A screen built from a layout resource: {@link #createView} inflates {@link #getLayoutId()}, then
 * {@link #findView()} looks up the views and {@link #init()} sets them up. The layout holds a list
 * {@code mainRecyclerView} and a {@code progressBar}. The screen can run full screen and locked to
 * portrait; both are undone when it closes.
 */
public abstract class PresenterFragment extends BaseFragment {

    protected Context mContext;
    protected RecyclerView mainRecyclerView;
    protected View progressBar;
    protected LinearLayoutManager linearLayoutManager;
    protected boolean isPaused;

    public abstract int getLayoutId();

    /** For a screen embedded in another one, which then runs it for its own account. */
    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public String getName() {
        return fragmentName;
    }

    @Override
    public View createView(Context context) {
        mContext = context;
        fragmentView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
        findView();
        init();
        return fragmentView;
    }

    protected void findView() {
        mainRecyclerView = (RecyclerView) findViewById(R.id.mainRecyclerView);
        progressBar = findViewById(R.id.progressBar);
    }

    protected void init() {
        if (mainRecyclerView != null) {
            linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            mainRecyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    public View findViewById(int id) {
        return fragmentView == null ? null : fragmentView.findViewById(id);
    }

    /** Hides (true) or shows (false) the status bar for this screen. */
    public void toggleFullscreenSwitch(boolean fullScreen) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void lockOrientationPortrait() {
        Activity activity = getParentActivity();
        if (needLockOrientation && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onFragmentDestroy() {
        if (isFullScreen) {
            toggleFullscreenSwitch(false);
        }
        Activity activity = getParentActivity();
        if (needLockOrientation && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onFragmentDestroy();
    }

    private Window getWindow() {
        Activity activity = getParentActivity();
        return activity == null ? null : activity.getWindow();
    }
}
