package org.melriria.messenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

/** App-wide settings: the device's performance class, animations and the local file ids. */
public class SharedConfig {

    private static final int PERFORMANCE_CLASS_LOW = 0;
    private static final int PERFORMANCE_CLASS_AVERAGE = 1;
    public static final int PERFORMANCE_CLASS_HIGH = 2;

    private static int devicePerformanceClass = -1;
    private static int lastLocalId = -210000;
    private static boolean lastLocalIdLoaded;

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE);
    }

    /** Low, average or high, from the processor count and the memory the app may use. */
    public static int getDevicePerformanceClass() {
        if (devicePerformanceClass == -1) {
            int cpuCount = Runtime.getRuntime().availableProcessors();
            int memoryClass = 0;
            if (ApplicationLoader.applicationContext != null) {
                ActivityManager activityManager = (ActivityManager) ApplicationLoader.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    memoryClass = activityManager.getMemoryClass();
                }
            }
            if (cpuCount <= 2 || memoryClass <= 100) {
                devicePerformanceClass = PERFORMANCE_CLASS_LOW;
            } else if (cpuCount < 8 || memoryClass <= 160) {
                devicePerformanceClass = PERFORMANCE_CLASS_AVERAGE;
            } else {
                devicePerformanceClass = PERFORMANCE_CLASS_HIGH;
            }
        }
        return devicePerformanceClass;
    }

    /** Blurred chat backgrounds are drawn only on fast devices. */
    public static boolean chatBlurEnabled() {
        return getDevicePerformanceClass() == PERFORMANCE_CLASS_HIGH;
    }

    public static boolean animationsEnabled() {
        return MessagesController.getGlobalMainSettings().getBoolean("view_animations", true);
    }

    /** A new local id for a file made on the device; each call gives a different one. */
    public static synchronized int getLastLocalId() {
        if (!lastLocalIdLoaded) {
            lastLocalId = preferences().getInt("lastLocalId", lastLocalId);
            lastLocalIdLoaded = true;
        }
        int value = lastLocalId--;
        preferences().edit().putInt("lastLocalId", lastLocalId).apply();
        return value;
    }
}
