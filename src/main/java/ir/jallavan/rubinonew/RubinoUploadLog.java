package ir.jallavan.rubinonew;

import android.util.Log;

/**
 * Single-tag, rnd-prefixed logger for the rubino upload flow.
 *
 * One tag means one logcat filter captures the entire flow:
 *   adb logcat -s RubinoUpload
 *
 * Each call prepends {@code rnd=N} so concurrent uploads stay separable, and
 * also includes the name of the calling thread.
 *
 * The whole class no-ops when {@link #ENABLED} is false.
 */
public final class RubinoUploadLog {
    /**
     * Public and mutable so logging can be switched off at run time; every method checks it before
     * formatting.
     */
    public static boolean ENABLED = true;

    private static final String TAG = "RubinoUpload";

    public static void i(int rnd, String tag, String msg) {
        if (!ENABLED) {
            return;
        }
        Log.i(TAG, format(rnd, tag, msg));
    }

    public static void w(int rnd, String tag, String msg) {
        if (!ENABLED) {
            return;
        }
        Log.w(TAG, format(rnd, tag, msg));
    }

    public static void e(int rnd, String tag, String msg) {
        if (!ENABLED) {
            return;
        }
        Log.e(TAG, format(rnd, tag, msg));
    }

    public static void e(int rnd, String tag, String msg, Throwable t) {
        if (!ENABLED) {
            return;
        }
        Log.e(TAG, format(rnd, tag, msg), t);
    }

    /**
     * With rnd 7, tag "enc", message "start" on thread main this gives "rnd=7 [enc] start
     * (thread=main)".
     */
    private static String format(int rnd, String tag, String msg) {
        return "rnd=" + rnd + " [" + tag + "] " + msg
                + "  (thread=" + Thread.currentThread().getName() + ")";
    }
}
