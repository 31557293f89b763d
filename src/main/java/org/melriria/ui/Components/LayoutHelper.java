/*
 * Turns dp values into pixels with getSize and AndroidUtilities.dp and wraps them in FrameLayout
 * or LinearLayout params. The overloads differ only in which of gravity, weight and margins they
 * set, and anything not given keeps the platform constructor's default. The relative variants read
 * LocaleController.isRTL at call time, so params built before a direction change keep the old
 * sides.
 */
package org.melriria.ui.Components;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;

/**
 * Builds layout params from sizes and margins given in dp. A negative size is passed through as
 * is, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep their meaning; 0 stays 0.
 */
public class LayoutHelper {

    /**
     * Same values as the platform's ViewGroup.LayoutParams constants, so getSize hands them on
     * unchanged.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    /**
     * Any negative value skips dp conversion; a fractional negative is cut toward zero by the int
     * cast, so -1.5 becomes -1.
     */
    private static int getSize(float size) {
        return (int) (size < 0 ? size : AndroidUtilities.dp(size));
    }

    // ---- FrameLayout ----

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        // Gravity goes to the platform unchanged; only the sizes and the four margins are
        // converted from dp.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        // The int height is widened to float so this overload shares the float version's body and
        // gives the same result.
        return createFrame(width, (float) height, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static FrameLayout.LayoutParams createFrame(float width, float height, int gravity) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
    }

    /**
     * No gravity argument, so the frame params keep the platform's default gravity.
     */
    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height));
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height));
    }

    /**
     * Start and end follow the reading direction: gravity START/END and the start/end margins are
     * turned into left/right for the current locale.
     */
    public static FrameLayout.LayoutParams createFrameRelatively(float width, float height, int gravity, float startMargin, float topMargin, float endMargin, float bottomMargin) {
        // Gravity is resolved first, so START or END become LEFT or RIGHT before the params store
        // it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getSize(width), getSize(height), getAbsoluteGravity(gravity));
        // In right-to-left the end margin goes on the left: start 16 and end 8 give left dp(8) and
        // right dp(16).
        params.leftMargin = AndroidUtilities.dp(LocaleController.isRTL ? endMargin : startMargin);
        params.topMargin = AndroidUtilities.dp(topMargin);
        params.rightMargin = AndroidUtilities.dp(LocaleController.isRTL ? startMargin : endMargin);
        params.bottomMargin = AndroidUtilities.dp(bottomMargin);
        return params;
    }

    // ---- LinearLayout ----

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Weight, gravity and margins are all set here; the shorter overloads below leave out one
        // or more of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    /**
     * Without a weight argument the params keep weight 0, so the view takes only its own size.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        params.gravity = gravity;
        return params;
    }

    /**
     * Same as the overload above but with float margins and no gravity.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height) {
        return new LinearLayout.LayoutParams(getSize(width), getSize(height));
    }

    /**
     * Gravity START/END is turned into left/right for the current reading direction.
     */
    public static LinearLayout.LayoutParams createLinearRelatively(float width, float height, int gravity) {
        // No margins are set, so all four stay 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        params.gravity = getAbsoluteGravity(gravity);
        return params;
    }

    private static int getAbsoluteGravity(int gravity) {
        // Only the START and END bits are replaced; in right-to-left, START|CENTER_VERTICAL
        // becomes RIGHT|CENTER_VERTICAL.
        return Gravity.getAbsoluteGravity(gravity, LocaleController.isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}
