package org.melriria.messenger;

import android.util.Log;

/** Writes debug lines and caught errors to the system log. */
public class FileLog {

    private static final String TAG = "melriria";

    public static void d(String message) {
        if (BuildVars.LOGS_ENABLED) {
            Log.d(TAG, message);
        }
    }

    public static void e(Throwable e) {
        e(e, true);
    }

    /** Logs the error; with {@code withStackTrace} false only its message. */
    public static void e(Throwable e, boolean withStackTrace) {
        if (withStackTrace) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        } else {
            Log.e(TAG, e.toString());
        }
    }
}
