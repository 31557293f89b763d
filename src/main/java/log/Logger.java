package log;

import android.util.Log;

/**
 * Background-job log: lines are written only while debugEnabled; exceptions always.
 */
public class Logger {

    public static boolean debugEnabled = false;

    public static void log(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logException(Exception e) {
        Log.e("Logger", "exception", e);
    }
}
