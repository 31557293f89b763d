/*
 * Converts number strings between digit sets and display forms. String inputs are first mapped to
 * ASCII digits by toEnglish and parsed as a long. The number is then grouped with commas, or
 * shortened with K, M or B and shown in Persian digits when the app's locale is Farsi. For both
 * string formatters, a parse failure returns the input unchanged and null gives "".
 */
package ir.velsavan.iptv.helper;

import org.melriria.messenger.LocaleController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Number formatting: comma groups, short forms (12.5K, 3M) and Persian/English digits. */
public class NumberUtils {

    /**
     * Both arrays are indexed by digit value and hold contiguous code points, which lets toEnglish
     * test each set with a single range check.
     */
    private static final char[] PERSIAN_DIGITS = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    private static final char[] ARABIC_DIGITS = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};

    /** "1234567" becomes "1,234,567"; text that is not a number comes back unchanged. */
    public static String setCommaFormat(String number) {
        if (number == null) {
            return "";
        }
        try {
            // Surrounding spaces are trimmed. Decimals or text that is already grouped, such as
            // "1,000", throw and end in the catch.
            long value = Long.parseLong(toEnglish(number).trim());
            // US symbols keep the group separator a comma whatever the device locale.
            return new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /** The short form in the app's digits: Persian digits when the app speaks Farsi. */
    public static String toCuteStringWithKOrM(String number) {
        if (number == null) {
            return "";
        }
        try {
            return localDigits(toCuteStringWithKOrMEnglish(Long.parseLong(toEnglish(number).trim())));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    public static String toCuteStringWithKOrM(int number) {
        return localDigits(toCuteStringWithKOrMEnglish(number));
    }

    private static String localDigits(String text) {
        return LocaleController.getInstance().isFarsi() ? toPersian(text) : text;
    }

    /** 999 stays "999", 12500 becomes "12.5K", 3000000 becomes "3M". */
    public static String toCuteStringWithKOrMEnglish(int number) {
        return toCuteStringWithKOrMEnglish((long) number);
    }

    private static String toCuteStringWithKOrMEnglish(long number) {
        DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        // Thresholds are compared on the absolute value, so negative numbers are shortened too.
        long abs = Math.abs(number);
        if (abs >= 1_000_000_000L) {
            return format.format(Math.floor(number / 100_000_000.0) / 10) + "B";
        } else if (abs >= 1_000_000) {
            return format.format(Math.floor(number / 100_000.0) / 10) + "M";
        } else if (abs >= 1_000) {
            // Dividing by a tenth of the unit, then flooring and dividing by 10, truncates to one
            // decimal instead of rounding: 12590 gives floor(125.9) = 125, then 12.5, so "12.5K",
            // and 999999 gives "999.9K", not "1M". The "#.#" pattern drops a trailing .0, so
            // 3000000 gives "3M". Floor rounds negatives downward: -1550 gives floor(-15.5) = -16,
            // so "-1.6K".
            return format.format(Math.floor(number / 100.0) / 10) + "K";
        }
        return String.valueOf(number);
    }

    public static String toPersian(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII digits are replaced; every other character, including Arabic-Indic
            // digits, passes through.
            builder.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS[c - '0'] : c);
        }
        return builder.toString();
    }

    /** Persian and Arabic-Indic digits become ASCII digits. */
    public static String toEnglish(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The offset from the first digit of the set is the digit value, for example the
            // Persian five is 5 above PERSIAN_DIGITS[0].
            if (c >= PERSIAN_DIGITS[0] && c <= PERSIAN_DIGITS[9]) {
                c = (char) ('0' + (c - PERSIAN_DIGITS[0]));
            } else if (c >= ARABIC_DIGITS[0] && c <= ARABIC_DIGITS[9]) {
                c = (char) ('0' + (c - ARABIC_DIGITS[0]));
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
