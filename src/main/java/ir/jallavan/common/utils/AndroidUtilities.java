/*
 * Converts between density-independent and pixel units using the system display density, and reads
 * the physical screen size. Newer platform versions use the real-size API, while older ones fall
 * back to reflection or the plain display size. Exceptions are logged rather than thrown.
 */
package ir.jallavan.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import org.melriria.messenger.FileLog;

public class AndroidUtilities {

    /**
     * Returns the shorter side, so the result is the same in portrait and landscape; for example,
     * 1080x2400 gives 1080.
     */
    public static int getScreenWidth(Context context) {
        Point screenSize = getRealScreenSize(context);
        return Math.min(screenSize.x, screenSize.y);
    }

    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        // An exception thrown before any size is set leaves the point at (0, 0), and that is what
        // callers receive.
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= 17) {
                Display display = windowManager.getDefaultDisplay();
                display.getRealSize(size);
            } else {
                try {
                    // Before API 17 the raw size is fetched by reflection; if either lookup or
                    // call fails, the catch falls back to getWidth and getHeight.
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    size.set((Integer) mGetRawW.invoke(windowManager.getDefaultDisplay()), (Integer) mGetRawH.invoke(windowManager.getDefaultDisplay()));
                } catch (Exception e) {
                    size.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
                    FileLog.e(e);
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return size;
    }

    public static int dp(float value) {
        // Uses the system density rather than a Context's. For example, density 2.75 with value 10
        // gives ceil(27.5) = 28.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Zero returns 0 directly; any positive value is rounded up, so even tiny values give at
        // least 1 pixel.
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static int px(float value) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        if (value == 0) {
            return 0;
        }
        // Rounds the quotient up; for example, 28 at density 2.75 gives ceil(10.18) = 11.
        return (int) Math.ceil(value / density);
    }

}
