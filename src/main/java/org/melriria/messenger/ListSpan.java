package org.melriria.messenger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;

import java.util.regex.Pattern;

import org.melriria.ui.ActionBar.Theme;

// Bullet / ordered list item rendering.
// - Unordered: `-`, `*`, `+` (also nested via leading whitespace).
// - Ordered:   `1.`, `2.`, ... or `1)`, `2)`, ...
// LeadingMarginSpan draws the marker in the left gutter and nested items
// step inward by 20dp per indent level.
public class ListSpan implements LeadingMarginSpan {
    public static final int INDENT_STEP_DP = 20;
    public final boolean ordered;
    public final int level;   // 0+
    public final String number; // visible number for ordered lines
    private final int indent;
    private final int gutter;
    private final int margin;

    // @param useAiPaint  measure the number with Theme.ai_chat_msgTextPaint
    //                 instead of Theme.chat_msgTextPaint.
    public ListSpan(boolean ordered, int level, String number, boolean useAiPaint) {
        this.ordered = ordered;
        this.level = Math.max(0, level);
        this.number = number;
        // Each nesting level adds 20dp, and level 0 has no indent.
        indent = AndroidUtilities.dp(INDENT_STEP_DP) * this.level;
        if (ordered) {
            Paint p = useAiPaint ? Theme.ai_chat_msgTextPaint
                                 : Theme.chat_msgTextPaint;
            // The number is measured once, with the theme paint rather than the paint it is later
            // drawn with. If that paint is null, the gutter is only the 6dp gap.
            this.gutter = (int) Math.ceil(p != null ? p.measureText(number != null ? number : "") : 0) + AndroidUtilities.dp(6);
        } else {
            this.gutter = AndroidUtilities.dp(16);
        }
        // E.g. an unordered item at level 2 gets a 40dp indent plus a 16dp gutter, for a 56dp
        // margin.
        this.margin = indent + gutter;
    }

    public int getMargin() { return margin; }

    @Override
    public int getLeadingMargin(boolean first) {
        return margin;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (!(text instanceof Spanned)) {
            return;
        }
        // Only paint the marker on the very first line of a list item.
        if (((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        // The paint is shared with the text, so its style, alignment and stroke width are restored
        // afterwards.
        Paint.Style prevStyle = paint.getStyle();
        if (ordered) {
            paint.setStyle(Paint.Style.FILL);
            String text2 = number != null ? number : "";
            // For RTL, dir is -1, so x + indent * dir steps left from the right edge by the
            // indent.
            if (dir < 0) {
                // RTL: move the last character to the front and draw right-aligned.
                String reversed = text2.length() > 0
                        ? text2.charAt(text2.length() - 1) + text2.substring(0, text2.length() - 1)
                        : text2;
                Paint.Align prevAlign = paint.getTextAlign();
                paint.setTextAlign(Paint.Align.RIGHT);
                // E.g. "12." is drawn as ".12". Right alignment makes it end at the indent.
                canvas.drawText(reversed, x + indent * dir, baseline, paint);
                paint.setTextAlign(prevAlign);
            } else {
                canvas.drawText(text2, x + indent * dir, baseline, paint);
            }
            paint.setStyle(prevStyle);
            return;
        }
        // Unordered: cycle bullet glyphs by level % 3 so nested lists are visually distinct:
        // 0 -> filled disc, 1 -> circle outline, 2 -> small square.
        float prevStroke = paint.getStrokeWidth();
        float size = AndroidUtilities.dp(3);
        // The bullet centre is 5dp past the indent. With a 3dp radius, it covers 2dp to 8dp of the
        // 16dp gutter.
        float cx = x + dir * (indent + AndroidUtilities.dp(5));
        float cy = (top + bottom) / 2f;
        // Levels 3 and 4 repeat the disc and the circle.
        switch (level % 3) {
            case 1: {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AndroidUtilities.dp(1));
                canvas.drawCircle(cx, cy, size, paint);
                break;
            }
            case 2: {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(cx - size, cy - size, cx + size, cy + size, paint);
                break;
            }
            default: {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, size, paint);
            }
        }
        paint.setStyle(prevStyle);
        paint.setStrokeWidth(prevStroke);
    }

    // Zero-width span that draws nothing, hiding the list marker text it covers.
    public static class MarkerSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
        }
    }

    // Regex marks list lines (-/*/+ unordered or N./N) ordered). Group 1 is
    // the indent prefix (whitespace only), group 2 the marker char for
    // unordered, group 3 the source number plus group 4 its `.`/`)` for
    // ordered lines, group 5 the item text.
    public static final Pattern PATTERN = Pattern.compile(
            "^([ \\t]*)(?:([-*+])|([0-9]{1,9})([.)]))[ \\t]+(\\S.*)$");
}
