/*
 * Shows short on-screen messages on the main thread. showL and showS go through show, which falls
 * back to the application context when none is given and skips a null message. showMessageCustomUi
 * builds its own view: a rounded box with an optional icon and white text. Both paths post their
 * work through runOnMain.
 */
package ir.velsavan.iptv.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.melriria.messenger.ApplicationLoader;

/** Short messages at the bottom of the screen (plain toasts). */
public class ToastiLikeSnack {

    /**
     * Cut-off between the two Toast lengths: 3000 maps to short, 3500 or more to long.
     */
    private static final int LONG_DURATION_MS = 3500;

    public static void showL(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    public static void showS(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    /** A toast with an icon before the text; durations of 3.5 s and more show as long. */
    public static void showMessageCustomUi(String message, int iconRes, int durationMs) {
        // Always uses the application context, so it works with no screen in hand and returns
        // early if the loader has none yet.
        Context context = ApplicationLoader.applicationContext;
        if (context == null || message == null) {
            return;
        }
        runOnMain(() -> {
            // Sizes are in dp and scaled by density; at density 2, padding is 24 px, the icon is
            // 40 px square and its end margin is 12 px.
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xe6323232);
            background.setCornerRadius(8 * density);
            layout.setBackground(background);
            // A resource id of 0 means no icon, so only the text is added.
            if (iconRes != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(iconRes);
                int size = (int) (20 * density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMarginEnd(padding / 2);
                layout.addView(icon, params);
            }
            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setText(message);
            layout.addView(textView);
            Toast toast = new Toast(context);
            toast.setView(layout);
            // The millisecond value only picks between the two system lengths, and the system sets
            // how long each one lasts.
            toast.setDuration(durationMs >= LONG_DURATION_MS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    private static void show(Context context, String message, int duration) {
        Context ctx = context != null ? context : ApplicationLoader.applicationContext;
        if (ctx == null || message == null) {
            return;
        }
        runOnMain(() -> Toast.makeText(ctx, message, duration).show());
    }

    private static void runOnMain(Runnable runnable) {
        // Toasts must be shown from the main thread, so work already on the main looper runs at
        // once and other work is posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
