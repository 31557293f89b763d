package org.melriria.ui.Components.Crop;

import org.melriria.messenger.FileLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The crop view's helpers. */
public class CropView {

    /**
     * Copies a file beside itself and returns the copy's path, so the original can be changed or
     * deleted while the copy stays; null when there is nothing to copy.
     */
    public static String getCopy(String path) {
        if (path == null) {
            return null;
        }
        File source = new File(path);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String copyName = (dot > 0 ? name.substring(0, dot) : name) + "_" + System.nanoTime() + (dot > 0 ? name.substring(dot) : "");
        File copy = new File(source.getParentFile(), copyName);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            FileLog.e(e);
            return null;
        }
    }
}
