package ir.velsavan.iptv.helper;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Crash-report keys and non-fatal exceptions. No crash-report service is bound in this build, so
 * the keys are kept in memory and each recorded exception is logged together with them.
 */
public class FirebaseEventSender {

    private static final String TAG = "FirebaseEventSender";
    private static final Map<String, String> keys = new LinkedHashMap<>();

    public static void setKey(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void recordException(Throwable throwable) {
        String state;
        synchronized (keys) {
            state = keys.toString();
        }
        Log.e(TAG, "non-fatal, keys " + state, throwable);
    }
}
