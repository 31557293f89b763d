/*
 * Asks ActivityManager for this process's importance. The app counts as visible when that value is
 * at or below IMPORTANCE_VISIBLE; lower values mean more important, so foreground also counts.
 */
package visibility;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Whether the user can currently see the app.
 */
public class AppVisibility {

    public static boolean isAppVisible(Context context) {
        // With no context the app is reported as not visible.
        if (context == null) {
            return false;
        }
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
