package ir.velsavan.iptv.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.LaunchActivity;

/** Screen sizes used to lay out posts and the full-screen story and camera pages. */
public class DimensionHelper {

    /** Height over width of a story page (9:16). */
    private static final float STORY_HW_RATIO = 16f / 9f;
    private static final int INSTA_POST_MAX_WIDTH_DP = 600;

    public static int getScreenMinDimension(Activity activity) {
        DisplayMetrics metrics = metrics(activity);
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenMaxDimension(Activity activity) {
        DisplayMetrics metrics = metrics(activity);
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static float getScreenWidth(LaunchActivity activity) {
        return metrics(activity).widthPixels;
    }

    /** Posts use the screen width, but never more than 600dp. */
    public static int getInstaPostMaxWidth(Context context) {
        DisplayMetrics metrics = metrics(context);
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        return Math.min(width, (int) (INSTA_POST_MAX_WIDTH_DP * metrics.density));
    }

    public static float getStoryHWRatio() {
        return STORY_HW_RATIO;
    }

    /**
     * True when a story page (9:16, as wide as the screen) does not fit between the status bar
     * and the bottom of the screen, so stories and the camera hide the status bar.
     */
    public static boolean isShowstoryNeedFullScreen() {
        DisplayMetrics metrics = metrics(ApplicationLoader.applicationActivity);
        int min = Math.min(metrics.widthPixels, metrics.heightPixels);
        int max = Math.max(metrics.widthPixels, metrics.heightPixels);
        return max - getStatusBarHeight() < min * STORY_HW_RATIO;
    }

    /** The status bar height when the page is shown below the status bar, else 0. */
    public static int getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen() {
        return isShowstoryNeedFullScreen() ? 0 : getStatusBarHeight();
    }

    private static int getStatusBarHeight() {
        Resources resources = metricsContext(ApplicationLoader.applicationActivity).getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private static Context metricsContext(Context context) {
        return context != null ? context : ApplicationLoader.applicationContext;
    }

    private static DisplayMetrics metrics(Context context) {
        Context ctx = metricsContext(context);
        return ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
