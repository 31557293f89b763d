package ir.velsavan.iptv;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Puts a small turning progress sign in the middle of a frame. */
public class UIProgressBarNewStyle {

    public static void addToFrame(Activity activity, FrameLayout frameLayout, int sizeDp) {
        int size = (int) (sizeDp * activity.getResources().getDisplayMetrics().density);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    }
}
