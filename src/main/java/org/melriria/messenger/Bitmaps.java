package org.melriria.messenger;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Bitmap cutting that keeps the source in range. */
public class Bitmaps {

    /** The part of the source at (x, y) of the given size, clipped to the source. */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        return createBitmap(source, x, y, width, height, null, false);
    }

    /** The part of the source at (x, y) of the given size, clipped to the source and transformed by the matrix. */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        x = Math.max(0, Math.min(x, source.getWidth() - 1));
        y = Math.max(0, Math.min(y, source.getHeight() - 1));
        width = Math.max(1, Math.min(width, source.getWidth() - x));
        height = Math.max(1, Math.min(height, source.getHeight() - y));
        return Bitmap.createBitmap(source, x, y, width, height, m, filter);
    }
}
