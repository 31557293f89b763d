package ir.velsavan.iptv.apiIPTV;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.melriria.messenger.ApplicationLoader;

/**
 * Tells whether a failed request may be blamed on the device being offline.
 */
public class FaildRequestHandler {

    /**
     * Whether the device has a connected network. context may be null (no activity yet); the
     * application context is asked then.
     */
    public static boolean isConnectedToInternet(Context context) {
        Context ctx = context != null ? context : ApplicationLoader.applicationContext;
        if (ctx == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
