/*
 * Application subclass that publishes the process context in a static field, re-measures the
 * display at start and on every configuration change, and lazily hands out one shared Gson.
 */
package org.melriria.messenger;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.Gson;

import org.melriria.ui.LaunchActivity;

/** The Application: holds the process-wide context, the running activity and shared helpers. */
public class ApplicationLoader extends Application {

    /**
     * Set in onCreate; static code that reads it before then sees null.
     */
    public static volatile Context applicationContext;
    public static volatile LaunchActivity applicationActivity;
    public static volatile boolean mainInterfacePaused = true;

    private static Gson gson;

    /**
     * Builds the Gson on the first call and returns that same object afterwards.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        AndroidUtilities.checkDisplaySize(applicationContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display metrics can change with rotation or a new screen size, so they are measured
        // again here.
        AndroidUtilities.checkDisplaySize(applicationContext);
    }
}
