/*
 * Debug helpers for rubino performance: messages reach logcat only while ENABLED is true, with a
 * monotonic clock and byte sizes formatted by RubinoDownloadStats.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.os.SystemClock;
import android.util.Log;

/** Debug performance logging for rubino. */
public class RubinoPerfLog {

    public static boolean ENABLED = false;

    public static void log(String msg) {
        if (ENABLED) Log.e("RubinoPerf", msg);
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static String size(long bytes) {
        return RubinoDownloadStats.formatSize(bytes);
    }
}
