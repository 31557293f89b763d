/*
 * Builds a StaticLayout that shows at most maxLines lines and ends with an ellipsis where the text
 * is cut. On API 23 and up the platform builder limits the lines and ellipsizes by itself. On
 * older versions a single-line request is ellipsized before layout. A longer text is laid out
 * once, and if it runs past maxLines it is laid out again from only its first maxLines lines, the
 * last of them shortened to fit ellipsisWidth.
 */
package org.melriria.ui.Components;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Builds static layouts limited to a number of lines, ellipsizing the last one.
 */
public class StaticLayoutEx {

    /**
     * Spans in the source are kept as they are, links included, so canContainUrls needs no
     * extra handling here.
     */
    public static StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int outerWidth, Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad, TextUtils.TruncateAt ellipsize, int ellipsisWidth, int maxLines, boolean canContainUrls) {
        // Negative widths are clamped to zero so the layout is never given a negative width.
        int width = Math.max(0, outerWidth);
        if (Build.VERSION.SDK_INT >= 23) {
            // The builder's setLineSpacing takes (add, mult), the reverse of this method's
            // parameter order.
            return StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
                    .setAlignment(align)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .setIncludePad(includePad)
                    .setEllipsize(ellipsize)
                    .setEllipsizedWidth(Math.max(0, ellipsisWidth))
                    .setMaxLines(maxLines)
                    .build();
        }
        CharSequence text = source;
        if (maxLines == 1 && ellipsize != null) {
            text = TextUtils.ellipsize(source, paint, Math.max(0, ellipsisWidth), ellipsize);
        }
        StaticLayout layout = new StaticLayout(text, paint, width, align, spacingMult, spacingAdd, includePad);
        if (maxLines > 1 && layout.getLineCount() > maxLines) {
            int start = layout.getLineStart(maxLines - 1);
            int end = layout.getLineEnd(maxLines - 1);
            // Trailing newlines are dropped so the ellipsis joins the visible text instead of
            // opening an empty line.
            while (end > start && text.charAt(end - 1) == '\n') {
                end--;
            }
            CharSequence last = text.subSequence(start, end);
            if (ellipsize != null) {
                // The ellipsis is appended before ellipsize runs, so the cut line shows one even
                // when it already fits ellipsisWidth; if it does not fit, ellipsize shortens it
                // further.
                last = TextUtils.ellipsize(TextUtils.concat(last, "\u2026"), paint, Math.max(0, ellipsisWidth), ellipsize);
            }
            layout = new StaticLayout(TextUtils.concat(text.subSequence(0, start), last), paint, width, align, spacingMult, spacingAdd, includePad);
        }
        return layout;
    }
}
