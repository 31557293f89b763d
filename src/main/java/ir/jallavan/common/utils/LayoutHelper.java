/*
 * Gives these packages the same layout-parameter constants and factory methods as the UI
 * framework's LayoutHelper by forwarding each call with its arguments unchanged. It also adds a
 * helper that resets margins on an existing view.
 */
package ir.jallavan.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Layout parameters in dp for the vod and social views; hands on to the UI framework's
 * LayoutHelper (MATCH_PARENT / WRAP_CONTENT pass through unchanged).
 */
public class LayoutHelper {

    /**
     * Re-exported so callers can pass size constants without importing the framework helper.
     */
    public static final int MATCH_PARENT = org.melriria.ui.Components.LayoutHelper.MATCH_PARENT;
    public static final int WRAP_CONTENT = org.melriria.ui.Components.LayoutHelper.WRAP_CONTENT;

    public static FrameLayout.LayoutParams createFrame(int width, int height) {
        return org.melriria.ui.Components.LayoutHelper.createFrame(width, height);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return org.melriria.ui.Components.LayoutHelper.createFrame(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        return org.melriria.ui.Components.LayoutHelper.createFrame(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * createLinear has int-gravity and float-weight overloads with the same number of arguments:
     * createLinear(w, h, 1) picks gravity 1, so a weight must be written as 1f.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity) {
        return org.melriria.ui.Components.LayoutHelper.createLinear(width, height, gravity);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight) {
        return org.melriria.ui.Components.LayoutHelper.createLinear(width, height, weight);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int gravity) {
        return org.melriria.ui.Components.LayoutHelper.createLinear(width, height, weight, gravity);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        return org.melriria.ui.Components.LayoutHelper.createLinear(width, height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /** Sets the view's margins (in pixels) when its layout params have margins. */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Does nothing for a null view or for params without margins, such as plain
        // ViewGroup.LayoutParams; the values are pixels, not dp.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // Setting the same params back makes the view request a new layout, so the margins
            // take effect.
            view.setLayoutParams(params);
        }
    }
}
