package org.melriria.messenger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;

import java.util.regex.Pattern;

// Transform `#`..`######` headings into bigger/bolder text.
public class HeaderSpan extends MetricAffectingSpan {
    // Matches one ATX heading per line: group1 = the `#` markers
    // (length = level), group2 = the heading text. Uses `[ \t]` not
    // `\s` so a blank line never swallows the next line's heading.
    public static final Pattern PATTERN =
            Pattern.compile("(?m)^(#{1,6})[ \t]+(\\S.*?)[ \t]*$");

    public final int level; // 1 (#) .. 6 (######)

    public HeaderSpan(int level) {
        // Levels outside 1..6 are clamped, so 0 becomes 1 and 9 becomes 6.
        this.level = Math.max(1, Math.min(6, level));
    }

    private float extraSizeDp() {
        switch (level) {
            case 1: return 4.0f;
            case 2: return 3.0f;
            case 3: return 2.0f;
            case 4: return 1.0f;
            case 5: return 0.5f;
            // Level 6 gets no extra size and differs from body text only by being bold.
            default: return 0f;
        }
    }

    private void apply(TextPaint tp) {
        // The extra size is added to the paint's current size, so a level-1 heading is 4dp larger
        // than the text around it.
        tp.setTextSize(tp.getTextSize() + AndroidUtilities.dp(extraSizeDp()));
        Typeface tf = tp.getTypeface();
        if (tf != null) {
            tp.setTypeface(Typeface.create(tf, Typeface.BOLD));
        } else {
            tp.setTypeface(AndroidUtilities.bold());
        }
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Measuring and drawing must make the same change, or the line is laid out at one size and
     * drawn at another.
     */
    @Override
    public void updateMeasureState(TextPaint tp) { apply(tp); }

    @Override
    public void updateDrawState(TextPaint tp) { apply(tp); }

    // Zero-width span that draws nothing, hiding the heading marker text it covers.
    public static class MarkerSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Returns zero without touching fm, so the marker takes no width and adds no line
            // height.
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
        }
    }
}
