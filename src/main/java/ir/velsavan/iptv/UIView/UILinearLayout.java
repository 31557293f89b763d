package ir.velsavan.iptv.UIView;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.melriria.ui.LaunchActivity;

/**
 * A vertical list box for a centred dialog: {@link #view} is the root to show, {@link #linearLayout}
 * the rounded box inside it that the caller fills.
 */
public class UILinearLayout {

    public View view;
    public LinearLayout linearLayout;

    public void createView(LaunchActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable clip = new GradientDrawable();
        clip.setCornerRadius(12 * activity.getResources().getDisplayMetrics().density);
        linearLayout.setBackground(clip);
        linearLayout.setClipToOutline(true);
        root.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view = root;
    }
}
