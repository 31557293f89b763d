/*
 * Builds input filters for edit fields. The platform length filter enforces the character cap, and
 * a line cap is added by counting the newlines in the text the edit would produce. Each method
 * returns a one-element array ready for setFilters.
 */
package ir.velsavan.iptv.helper;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.HapticFeedbackConstants;
import android.widget.EditText;

/** Input limits for edit fields: a maximum length and a maximum number of lines. */
public class InputFilterHelper {

    /** Limits the text to maxChars characters and maxLines lines; a rejected input gives a haptic tick. */
    public static InputFilter[] getFilter(int maxChars, int maxLines, EditText editText) {
        return new InputFilter[]{new MaxLinesFilter(maxChars, maxLines, editText)};
    }

    public static InputFilter[] getFilterMaxChar(int maxChars, EditText editText) {
        // A line limit of Integer.MAX_VALUE leaves only the character limit in effect.
        return new InputFilter[]{new MaxLinesFilter(maxChars, Integer.MAX_VALUE, editText)};
    }

    private static class MaxLinesFilter extends InputFilter.LengthFilter {

        private final int maxLines;
        private final EditText editText;

        MaxLinesFilter(int maxChars, int maxLines, EditText editText) {
            super(maxChars);
            this.maxLines = maxLines;
            this.editText = editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // LengthFilter returns null to keep the input unchanged, or a trimmed (possibly empty)
            // piece that fits the limit.
            CharSequence result = super.filter(source, start, end, dest, dstart, dend);
            // The line check uses the text that would actually be inserted, after any trimming.
            CharSequence inserted = result != null ? result : source.subSequence(start, end);
            // Counts the lines of the resulting text as one plus the newlines before the replaced
            // range, inside the insert and after the range. For example, dest "a\nb" with "\nc"
            // appended at the end gives 1 + 1 + 1 + 0 = 3.
            int lines = 1 + countNewLines(dest, 0, dstart) + countNewLines(inserted, 0, inserted.length()) + countNewLines(dest, dend, dest.length());
            if (lines > maxLines) {
                rejected();
                // Returning "" drops the whole insert, so dest stays as it was.
                return "";
            }
            // A non-null result means the length filter trimmed the input, so this also counts as
            // a rejection.
            if (result != null) {
                rejected();
            }
            return result;
        }

        private void rejected() {
            if (editText != null) {
                editText.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }

        private static int countNewLines(CharSequence text, int from, int to) {
            int count = 0;
            for (int i = from; i < to; i++) {
                if (text.charAt(i) == '\n') {
                    count++;
                }
            }
            return count;
        }
    }
}
