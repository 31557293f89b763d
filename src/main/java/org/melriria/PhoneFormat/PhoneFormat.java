/*
 * Regroups the digits of a phone number for display. format collects only the digits and remembers
 * whether the text began with "+". For an international number it takes a country code whose
 * length countryCodeLength chooses from the first one or two digits, then writes the rest in
 * groups separated by spaces. For example, "+98 9123456789" gives "+98 912 345 6789" and
 * "09123456789" gives "0912 345 6789".
 */
package org.melriria.PhoneFormat;

/** Writes phone numbers in groups for reading, e.g. "+98 912 345 6789". */
public class PhoneFormat {

    /**
     * volatile, so the double-checked lock in getInstance never hands out a reference to a
     * PhoneFormat that is not fully built.
     */
    private static volatile PhoneFormat Instance;

    public static PhoneFormat getInstance() {
        PhoneFormat localInstance = Instance;
        if (localInstance == null) {
            synchronized (PhoneFormat.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new PhoneFormat();
                }
            }
        }
        return localInstance;
    }

    /**
     * "+", the country code (1, 2 or 3 digits as the code's first digits say), then the rest in
     * groups of 3, 3 and the remainder (a national number starting with 0: 4, 3 and the
     * remainder). Text without digits comes back as it is.
     */
    public String format(String orig) {
        if (orig == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < orig.length(); i++) {
            char c = orig.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() == 0) {
            return orig;
        }
        // Spaces, brackets and dashes are dropped from the digits, so only a leading "+" (after
        // trimming) marks the number as international.
        boolean international = orig.trim().startsWith("+");
        String number = digits.toString();
        StringBuilder out = new StringBuilder();
        int pos = 0;
        if (international) {
            int codeLength = countryCodeLength(number);
            // min keeps the code within the digits. For "+5", codeLength is 1 and only "+5" is
            // written, with nothing after it.
            out.append('+').append(number, 0, Math.min(codeLength, number.length()));
            pos = Math.min(codeLength, number.length());
        }
        // A national number starting with 0 gets a first group of 4 so the 0 stays with its area
        // digits, for example "0912". Every other number uses 3 and 3.
        int[] groups = !international && number.charAt(0) == '0' ? new int[]{4, 3} : new int[]{3, 3};
        for (int group : groups) {
            if (pos >= number.length()) {
                break;
            }
            // No space goes before the first group of a national number, because out is still
            // empty at that point.
            if (out.length() > 0) {
                out.append(' ');
            }
            int end = Math.min(number.length(), pos + group);
            out.append(number, pos, end);
            pos = end;
        }
        // The digits left after the two groups form one final group, whatever its length. In
        // "989123456789" those are the last four, "6789".
        if (pos < number.length()) {
            out.append(' ').append(number, pos, number.length());
        }
        return out.toString();
    }

    private static int countryCodeLength(String number) {
        char first = number.charAt(0);
        // A code starting with 1 or 7 is a single digit, so "+1 2125550100" takes only "1".
        if (first == '1' || first == '7') {
            return 1;
        }
        // A lone digit other than 1 or 7 becomes the whole code, which avoids reading two
        // characters from a one-digit string.
        if (number.length() < 2) {
            return number.length();
        }
        // The first two digits, as a number from 0 to 99, pick the code length: the listed
        // prefixes take three digits and all others take two. For example, 98 is not listed, so
        // "+98..." keeps a two-digit code.
        int two = Integer.parseInt(number.substring(0, 2));
        switch (two) {
            case 21: case 22: case 23: case 24: case 25: case 26: case 29:
            case 35: case 37: case 38: case 42: case 50: case 59:
            case 67: case 68: case 69: case 80: case 85: case 87: case 88:
            case 96: case 97: case 99:
                return 3;
            default:
                return 2;
        }
    }
}
