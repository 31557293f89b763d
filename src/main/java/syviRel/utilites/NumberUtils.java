package syviRel.utilites;

/**
 * Number formatting for Persian text and counters that never go below zero. Digit conversion
 * hands on to ir.velsavan.iptv.helper.NumberUtils.
 */
public class NumberUtils {

    /** Replaces the Latin digits 0-9 of text with Persian digits; null stays null. */
    public static String toPersian(String text) {
        return ir.velsavan.iptv.helper.NumberUtils.toPersian(text);
    }

    /** 950 → "950", 1500 → "1.5 هزار", 2000000 → "2 میلیون". */
    public static String toCuteStringWithHezarMellion(int number) {
        if (number >= 1_000_000) {
            return shortDecimal(number / 1_000_000.0) + " میلیون";
        }
        if (number >= 1000) {
            return shortDecimal(number / 1000.0) + " هزار";
        }
        return String.valueOf(number);
    }

    public static Long incrementIfPossibe(long value) {
        return value < 0 ? 1L : value + 1;
    }

    /** One less, but never below zero. */
    public static Long decrementIfPossibe(long value) {
        return value > 0 ? value - 1 : 0L;
    }

    private static String shortDecimal(double value) {
        double rounded = Math.floor(value * 10) / 10;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }
}
