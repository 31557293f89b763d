/*
 * Process-wide UI helpers shared through static state. A static initializer fills density,
 * displaySize, statusBarHeight and touchSlop from the application context, falling back to system
 * resources when there is none; dp and the grid helpers read those fields. A single main-looper
 * Handler carries runOnUIThread posts and their cancellations. The remaining methods are
 * standalone helpers for views, text, clipboard, color matrices and screen blurring.
 */
package org.melriria.messenger;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Screen metrics, unit conversion, the main-thread handler and small view helpers. */
public class AndroidUtilities {

    /**
     * Starts at 1 so conversions give sensible values even before checkDisplaySize has run.
     */
    public static float density = 1;
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static Point displaySize = new Point();
    public static int statusBarHeight = 0;
    public static float touchSlop;
    /**
     * Shared scratch rectangle; it is only safe to use on one thread at a time, and its contents
     * last only until the next user.
     */
    public static final RectF rectTmp = new RectF();

    private static Handler uiHandler;
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    static {
        // Runs when the class is loaded. If applicationContext is still null at that point, the
        // metrics come from Resources.getSystem(), and checkDisplaySize has to be called again
        // later for app-specific values.
        checkDisplaySize(ApplicationLoader.applicationContext);
    }

    /** Reads density, display size, status bar height and touch slop from the context (or the system). */
    public static void checkDisplaySize(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        displayMetrics = resources.getDisplayMetrics();
        density = displayMetrics.density;
        displaySize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Uses the same null fallback as above, so a missing context gives the system status bar
        // size instead of failing.
        statusBarHeight = getStatusBarHeight(context);
        if (context != null) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        } else {
            // Without a context there is no ViewConfiguration to ask, so 8 dp is used as the touch
            // slop.
            touchSlop = 8 * density;
        }
    }

    private static Context context() {
        return ApplicationLoader.applicationContext;
    }

    /**
     * Rounds up, so a small nonzero size never becomes 0 px. With density 2.75, dp(1) is
     * ceil(2.75) = 3, while 0 stays 0.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    /**
     * Rounds down instead: with density 2.75, dp2(1) gives 2.
     */
    public static int dp2(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.floor(density * value);
    }

    /**
     * Keeps the fraction, for drawing code that works in floats; with density 2.75, dpf2(1) is
     * 2.75.
     */
    public static float dpf2(float value) {
        if (value == 0) {
            return 0;
        }
        return density * value;
    }

    /** Pixels to dp, rounded up. */
    public static int px(int value) {
        if (value == 0) {
            return 0;
        }
        // Divides by density and rounds up. With density 2.75, px(10) is ceil(3.64) = 4.
        return (int) Math.ceil(value / density);
    }

    public static int spToPx(float sp, Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        // The cast drops the fraction; for example, 14 sp at scale 2.75 is 38.5, which becomes 38.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    private static synchronized Handler getUiHandler() {
        // The handler is rebuilt if it is missing or somehow tied to another looper, so posts
        // always land on the main thread.
        if (uiHandler == null || uiHandler.getLooper() != Looper.getMainLooper()) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            // With no delay the runnable is still queued rather than run at once, even when the
            // caller is already on the main thread.
            getUiHandler().post(runnable);
        } else {
            getUiHandler().postDelayed(runnable, delay);
        }
    }

    /**
     * Removes every pending post of this runnable from the shared handler; null is ignored.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        if (runnable != null) {
            getUiHandler().removeCallbacks(runnable);
        }
    }

    public static int getCurrentAccountTemporary() {
        return UserConfig.selectedAccount;
    }

    public static boolean isTablet() {
        Context context = context();
        Configuration configuration = context != null ? context.getResources().getConfiguration() : Resources.getSystem().getConfiguration();
        // 600 dp on the shorter side is the threshold; the system configuration is used when there
        // is no app context.
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the platform has no such dimension, so the height counts as 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static Point getRealScreenSize() {
        Point size = new Point();
        Context context = context();
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The real size includes the system bars. Without a context, the cached size from
            // checkDisplaySize is used, and that size leaves the bars out.
            windowManager.getDefaultDisplay().getRealSize(size);
        } else {
            size.set(displaySize.x, displaySize.y);
        }
        return size;
    }

    public static int getScreenHeight() {
        return getRealScreenSize().y;
    }

    /** The shorter side of the screen, so the value is the same in both orientations. */
    public static int getScreenWidth() {
        Point size = getRealScreenSize();
        return Math.min(size.x, size.y);
    }

    /** The longest side used for saved photos. */
    public static int getPhotoSize() {
        return 1280;
    }

    /** How many cells of the given width (plus spacing) fit across the screen; at least one. */
    public static int calculateColumnInGrid(int cellWidth, int spacing) {
        // A zero or negative step would divide by zero, so one column is returned.
        if (cellWidth + spacing <= 0) {
            return 1;
        }
        // Integer division drops the partial cell. For example, on a 1080 px width with cell 300
        // and spacing 10, 1080 / 310 gives 3.
        return Math.max(1, displaySize.x / (cellWidth + spacing));
    }

    /** The cell width that fills the screen with the columns that fit. */
    public static float calculateWidthInGrid(float cellWidth, int spacing) {
        int columns = calculateColumnInGrid((int) cellWidth, spacing);
        // Spreads the whole width over those columns. In the example above, 1080 / 3 - 10 gives
        // 350.
        return (float) displaySize.x / columns - spacing;
    }

    public static Vibrator getVibrator() {
        return (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static Typeface bold() {
        return Typeface.DEFAULT_BOLD;
    }

    /** A typeface from the app's assets, cached; the default typeface if the asset is missing. */
    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    // Each result is cached, including the fallback chosen after a failed load, so
                    // a missing asset is tried only once per path.
                    typeface = Typeface.createFromAsset(context().getAssets(), assetPath);
                } catch (Exception e) {
                    // The fallback is bold only when the path text contains "bold".
                    typeface = assetPath != null && assetPath.contains("bold") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                }
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    public static boolean showKeyboard(View view) {
        if (view == null) {
            return false;
        }
        // Focus is requested first because the input method shows itself only for a focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asking only while the input method is active skips a pointless hide call.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void requestAdjustResize(Activity activity, int classGuid) {
        // classGuid is not used; only the window's soft input mode is set.
        setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void requestAdjustNothing(Activity activity, int classGuid) {
        setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public static void setAdjustResizeToNothing(Activity activity, int classGuid) {
        setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private static void setSoftInputMode(Activity activity, int mode) {
        // A missing activity or window is ignored, so these helpers can be called during teardown.
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        activity.getWindow().setSoftInputMode(mode);
    }

    public static boolean isActivityRunning(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Shakes the view sideways by x dp. */
    public static void shakeView(View view, float x, int num) {
        if (view == null) {
            return;
        }
        // A zero distance is replaced with 2 dp. The animation goes 0, +d, -d, +d, -d, 0 over 300
        // ms, so it ends back at rest.
        float d = dp(x == 0 ? 2 : x);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, 0);
        animator.setDuration(300);
        animator.start();
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void addToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Null text is copied as an empty string, because newPlainText needs text to put on the
        // clip.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text == null ? "" : text));
    }

    /** True when the link's host uses non-ASCII or punycode letters, so the full address should be shown first. */
    public static boolean shouldShowUrlInAlert(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            // Punycode labels start with "xn--", either as the first label or after a dot.
            // Lower-casing makes "XN--" count as well.
            if (host.toLowerCase(Locale.US).startsWith("xn--") || host.toLowerCase(Locale.US).contains(".xn--")) {
                return true;
            }
            for (int i = 0; i < host.length(); i++) {
                // Any character above 127 means the host was typed with non-ASCII letters.
                if (host.charAt(i) > 127) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A URL that cannot be parsed is logged and treated as not needing the alert.
            FileLog.e(e);
        }
        return false;
    }

    /** "m:ss", or "h:mm:ss" from an hour; with isLong the hours are always shown. */
    public static String formatDuration(int duration, boolean isLong) {
        // Example: 3725 s gives h = 1, m = 2, s = 5, so "1:02:05". 125 s gives "2:05", or
        // "0:02:05" when isLong is set.
        int h = duration / 3600;
        int m = duration / 60 % 60;
        int s = duration % 60;
        if (h == 0 && !isLong) {
            return String.format(Locale.US, "%d:%02d", m, s);
        }
        return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
    }

    public static String getTrimmedString(String src) {
        return src == null ? null : src.trim();
    }

    public static int indexOfIgnoreCase(String origin, String searchText) {
        if (origin == null || searchText == null) {
            return -1;
        }
        return origin.toLowerCase(Locale.ROOT).indexOf(searchText.toLowerCase(Locale.ROOT));
    }

    public static CharSequence replaceNewLines(CharSequence original) {
        if (original == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(original);
        for (int i = 0; i < builder.length(); i++) {
            if (builder.charAt(i) == '\n') {
                // The replacement has the same length, so index i stays lined up with the text and
                // existing spans keep their positions.
                builder.replace(i, i + 1, " ");
            }
        }
        return builder;
    }

    /** Number of text lines: one more than the line breaks; 0 for empty text. */
    public static int countLines(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            // A trailing newline counts as a further line: "a\n" gives 2.
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /** Joins the non-null parts with the separator, keeping their spans. */
    public static CharSequence concat(CharSequence separator, List<? extends CharSequence> parts) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (parts == null) {
            return builder;
        }
        for (CharSequence part : parts) {
            if (part == null) {
                continue;
            }
            // The separator is added only once something has been appended, so there is none at
            // the start. An empty part that comes first adds no separator, but a later empty one
            // still does.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder;
    }

    /** Turns every {@code **text**} into bold text and drops the markers. */
    public static SpannableStringBuilder replaceTagsRubino(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        int start;
        while ((start = builder.toString().indexOf("**")) != -1) {
            // A lone "**" with no closing pair ends the loop and stays in the text.
            int end = builder.toString().indexOf("**", start + 2);
            if (end == -1) {
                break;
            }
            // The closing marker is removed first so that start is still correct when the opening
            // marker is removed.
            builder.replace(end, end + 2, "");
            builder.replace(start, start + 2, "");
            // Removing the opening marker moved the closing position back by 2. For "a **b** c",
            // start 2 and end 5 become "a b c" with bold over 2 to 3, which is "b".
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** A new, unused file for a recorded or edited video in the app's cache. */
    public static File generateVideoPath() {
        File dir = new File(context().getCacheDir(), "video");
        dir.mkdirs();
        // The name comes from the current time in milliseconds, inside a "video" folder of the
        // cache directory.
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
    }

    public static void adjustSaturationColorMatrix(ColorMatrix colorMatrix, float saturation) {
        if (colorMatrix == null) {
            return;
        }
        // saturation 0 gives x = 1, which is the identity matrix. -1 gives x = 0, where every row
        // equals the luminance weights, so the image turns grey.
        float x = 1 + saturation;
        float lumR = 0.3086f;
        float lumG = 0.6094f;
        float lumB = 0.0820f;
        // postConcat applies this adjustment after whatever the matrix already does.
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                lumR * (1 - x) + x, lumG * (1 - x), lumB * (1 - x), 0, 0,
                lumR * (1 - x), lumG * (1 - x) + x, lumB * (1 - x), 0, 0,
                lumR * (1 - x), lumG * (1 - x), lumB * (1 - x) + x, 0, 0,
                0, 0, 0, 1, 0
        }));
    }

    public static void adjustBrightnessColorMatrix(ColorMatrix colorMatrix, float brightness) {
        if (colorMatrix == null) {
            return;
        }
        // brightness is a fraction of full intensity, added to R, G and B alike: 0.1 adds 25.5 to
        // each channel, and alpha is left unchanged.
        float shift = brightness * 255;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, shift,
                0, 1, 0, 0, shift,
                0, 0, 1, 0, shift,
                0, 0, 0, 1, 0
        }));
    }

    /** Draws the current screen scaled down by {@code amount}, blurs it and hands it to the callback. */
    public static void makeGlobalBlurBitmap(Consumer<Bitmap> onBitmapDone, float amount) {
        if (onBitmapDone == null) {
            return;
        }
        Activity activity = ApplicationLoader.applicationActivity;
        View root = activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        // Before the window has been laid out there is nothing to draw, so the callback is not
        // called at all.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        // amount divides both sides. A 1080 by 2340 window with amount 4 gives a 270 by 585
        // bitmap, kept at least 1 by 1.
        int w = Math.max(1, (int) (root.getWidth() / amount));
        int h = Math.max(1, (int) (root.getHeight() / amount));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by the same factor lets the full-size view draw into the small
        // bitmap.
        canvas.scale(1f / amount, 1f / amount);
        root.draw(canvas);
        // The radius grows with the bitmap: 585 / 180 is 3.25, which becomes 3, and it is never
        // below 3. The callback runs on the caller's thread before this method returns.
        Utilities.stackBlurBitmap(bitmap, Math.max(3, (int) (Math.max(w, h) / 180f)));
        onBitmapDone.accept(bitmap);
    }

    /** Binds every visible row of the list again, so it shows its item's current state. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void updateVisibleRows(RecyclerView listView) {
        if (listView == null || listView.getAdapter() == null) {
            return;
        }
        RecyclerView.Adapter adapter = listView.getAdapter();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // Children that are being removed or animated out have NO_POSITION and are skipped,
            // since they have no current item.
            int position = listView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                // Calls the adapter directly on the attached holder, so the rows refresh without
                // the adapter being notified or new holders being made.
                adapter.onBindViewHolder(listView.getChildViewHolder(child), position);
            }
        }
    }
}
