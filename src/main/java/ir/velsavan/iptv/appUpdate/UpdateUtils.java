package ir.velsavan.iptv.appUpdate;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app build.
 */
public class UpdateUtils {

    /** The installed version name, or "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
