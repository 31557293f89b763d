package org.melriria.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.melriria.ui.LaunchActivity;

import io.reactivex.disposables.CompositeDisposable;

/** One screen in {@link LaunchActivity}'s stack. Subclasses build their view in {@link #createView}. */
public class BaseFragment {

    public View fragmentView;
    public ActionBar actionBar;
    protected Bundle arguments;
    protected int currentAccount;
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();
    public View screenView;
    private LaunchActivity parentActivity;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public void setParentActivity(LaunchActivity activity) {
        parentActivity = activity;
        if (actionBar == null && activity != null) {
            actionBar = createActionBar(activity);
        }
    }

    public ActionBar createActionBar(Context context) {
        return new ActionBar(context);
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        compositeDisposable.dispose();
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

    public Activity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        return parentActivity;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentActivity != null && parentActivity.presentFragment(fragment);
    }

    public void finishFragment() {
        if (parentActivity != null) {
            parentActivity.removeFragment(this);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Returns true when the back press may close this screen. */
    public boolean onBackPressed() {
        return true;
    }
}
