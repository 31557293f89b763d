package ir.jallavan.rghapp;

import java.io.File;

import org.melriria.messenger.ApplicationLoader;

/** File places for media captured in the app. */
public class Utils {

    /** A new, unused JPEG path for a camera picture, in the app's pictures cache. */
    public static String getCameraImageOutputFilePath() {
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "camera");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
