package ir.velsavan.iptv.fragment.rubino.rbtv;

import android.graphics.Color;

import java.util.Locale;

/**
 * Colours and formatting shared by the reels screens. Reels are always shown on a black screen
 * with white controls; Kotlin callers read the colours both as fields and through the getters.
 */
public class RBTVUtils {

    public static int backgroundColor = Color.BLACK;
    public static int textColor = Color.WHITE;

    public static int getBackgroundColor() {
        return backgroundColor;
    }

    public static int getTextColor() {
        return textColor;
    }

    /**
     * A duration in seconds as m:ss, or h:mm:ss from one hour up: 44 gives "0:44", 125 gives
     * "2:05" and 3725 gives "1:02:05". Negative values count as 0.
     */
    public static String timeInString(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
