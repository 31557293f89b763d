package strings;

import org.melriria.messenger.ApplicationLoader;

/**
 * App texts by resource id, for code that runs without a screen.
 */
public class LocaleStrings {

    public static String getString(int resId) {
        return ApplicationLoader.applicationContext.getString(resId);
    }
}
