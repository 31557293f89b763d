/*
 * Builds SpannableStrings. Some helpers wrap plain text and style all of it, while others add
 * spans to a range of a string the caller holds and change it in place. Every span is exclusive at
 * both ends, so text later inserted at either edge does not take on the style. Two char tests sort
 * characters into username characters and Arabic-script characters.
 */
package ir.velsavan.iptv.helper;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;

/** Builders for styled text: bold, colour, relative size and click spans. */
public class SpanHelper {

    /** A click span that keeps the text's own colour and draws no underline. */
    public static class ClickableString extends ClickableSpan {

        /**
         * May be null, in which case a tap does nothing.
         */
        private final View.OnClickListener listener;

        public ClickableString(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, because ClickableSpan's own version would set the link colour
            // and an underline; this way other spans keep deciding the colour.
            ds.setUnderlineText(false);
        }
    }

    public static SpannableString makeWithColorAndRelativeSize(CharSequence text, int color, float relativeSize) {
        SpannableString string = new SpannableString(text);
        // RelativeSizeSpan multiplies the current text size, so 0.8f draws the text at 80%.
        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(relativeSize), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * start and end are character offsets with end exclusive. They must lie within the string, or
     * setSpan throws IndexOutOfBoundsException.
     */
    public static SpannableString makeBoldWithColorAndRelativeSize(SpannableString string, int start, int end, int color, float relativeSize) {
        string.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Returns nothing: the spans are added to the string that was passed in.
     */
    public static void makeBoldAndRelativeSize(SpannableString string, int start, int end, float relativeSize) {
        string.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static SpannableString makeBoldSpanWithColor(String text, int color) {
        SpannableString string = new SpannableString(text);
        string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /** Makes the whole text a link that runs onClick when tapped. */
    public static SpannableString makeLinkSpanSimple(SpannableString string, Runnable onClick) {
        // Unlike ClickableString, this span keeps the default link colour and underline. onClick
        // is run without a null check, so it must not be null.
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }
        }, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /** Latin letters, digits and '_' or '.' (characters that may stand in a username). */
    public static boolean isLetter(char c) {
        // Non-Latin letters return false despite the method's name.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.';
    }

    /** Letters and digits of the Arabic script blocks (Persian text). */
    public static boolean isPersianLetter(char c) {
        // The four ranges are the Unicode Arabic, Arabic Supplement, Arabic Presentation Forms-A
        // and Arabic Presentation Forms-B blocks; the last one ends at U+FEFF.
        return (c >= '\u0600' && c <= '\u06FF') || (c >= '\u0750' && c <= '\u077F') || (c >= '\uFB50' && c <= '\uFDFF') || (c >= '\uFE70' && c <= '\uFEFF');
    }
}
