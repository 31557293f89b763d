package ir.velsavan.iptv.logger;

import android.util.Log;

/**
 * App log: messages are written only while isDebugAble is set; exceptions are always logged.
 */
public class MyLog {

    public static boolean isDebugAble = false;

    public static void e(String tag, String message) {
        if (isDebugAble) {
            Log.e(tag, String.valueOf(message));
        }
    }

    public static void d(String tag, String message) {
        if (isDebugAble) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void handleException(Exception e) {
        Log.e("MyLog", "exception", e);
    }
}
