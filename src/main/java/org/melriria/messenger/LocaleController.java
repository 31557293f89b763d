package org.melriria.messenger;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Locale;

import app.rbmain.a.R;

/** The app's texts: string resources, formatted with arguments, in the current language. */
public class LocaleController {

    /** Keeps a following word on the same line (a non-breaking space). */
    public static final String persianNoneBreakSpace = "\u00A0";

    public static boolean isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == android.view.View.LAYOUT_DIRECTION_RTL;

    private static volatile LocaleController Instance;

    public static LocaleController getInstance() {
        LocaleController localInstance = Instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    private static Resources resources() {
        Context context = ApplicationLoader.applicationContext;
        return context != null ? context.getResources() : Resources.getSystem();
    }

    private static Locale currentLocale() {
        return resources().getConfiguration().getLocales().get(0);
    }

    /** True when the app shows its texts in Persian. */
    public boolean isFarsi() {
        return "fa".equals(currentLocale().getLanguage());
    }

    public static String getString(int res) {
        try {
            return resources().getString(res);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    public static String getString(String key, int res) {
        return getString(res);
    }

    public static String formatString(int res, Object... args) {
        try {
            return String.format(currentLocale(), resources().getString(res), args);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }

    /**
     * The string resource {@code key_one} for a count of one and {@code key_other} otherwise,
     * formatted with the count.
     */
    public static String formatPluralString(String key, int count) {
        Resources resources = resources();
        String packageName = ApplicationLoader.applicationContext != null ? ApplicationLoader.applicationContext.getPackageName() : null;
        String name = key + (count == 1 ? "_one" : "_other");
        int id = packageName == null ? 0 : resources.getIdentifier(name, "string", packageName);
        if (id == 0) {
            return count + " " + key;
        }
        return String.format(currentLocale(), resources.getString(id), count);
    }

    /** How long ago a post was made (its date in seconds), e.g. "5 minutes ago". */
    public static String formatPostTimeDuration(long date) {
        long time = date * 1000;
        long now = System.currentTimeMillis();
        if (now - time < DateUtils.MINUTE_IN_MILLIS) {
            return getString(R.string.PostTimeJustNow);
        }
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The text with Persian and Arabic letters replaced by their Latin sounds, for matching searches. */
    public String getTranslitString(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            String latin = translit(c);
            out.append(latin != null ? latin : String.valueOf(Character.toLowerCase(c)));
        }
        return out.toString();
    }

    private static String translit(char c) {
        switch (c) {
            case 'ا': case 'آ': return "a";
            case 'ب': return "b";
            case 'پ': return "p";
            case 'ت': case 'ط': return "t";
            case 'ث': case 'س': case 'ص': return "s";
            case 'ج': return "j";
            case 'چ': return "ch";
            case 'ح': case 'ه': return "h";
            case 'خ': return "kh";
            case 'د': return "d";
            case 'ذ': case 'ز': case 'ض': case 'ظ': return "z";
            case 'ر': return "r";
            case 'ژ': return "zh";
            case 'ش': return "sh";
            case 'ع': return "a";
            case 'غ': case 'ق': return "gh";
            case 'ف': return "f";
            case 'ک': case 'ك': return "k";
            case 'گ': return "g";
            case 'ل': return "l";
            case 'م': return "m";
            case 'ن': return "n";
            case 'و': return "v";
            case 'ی': case 'ي': return "y";
            default: return null;
        }
    }
}
