package org.melriria.messenger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import java.util.regex.Pattern;

import ru.noties.jlatexmath.JLatexMathAndroid;
import ru.noties.jlatexmath.JLatexMathDrawable;
import ru.noties.jlatexmath.awt.Color;

// Renders a LaTeX formula with jlatexmath in place of the spanned text.
public class LaTeXSpan extends ReplacementSpan {
    // Two alternatives: `$$block$$` (display) first, then inline `$...$`.
    // The inline branch's body excludes `$` and newlines, so it can never
    // span block math or a paragraph.
    public static final Pattern LATEX_PATTERN =
            Pattern.compile("\\$\\$([\\s\\S]+?)\\$\\$|\\$([^$\\n]+?)\\$");

    private static boolean fontsLoaded;
    private final JLatexMathDrawable drawable;

    /**
     * The size is fixed when the span is built, so a new text size needs a new span; the colour is
     * replaced at each draw by the colour of the paint that draws the text around it.
     */
    public LaTeXSpan(String latex, float textSizePx, int colorArgb) {
        // the fonts come from the library's assets, loaded once
        if (!fontsLoaded) {
            JLatexMathAndroid.init(ApplicationLoader.applicationContext);
            fontsLoaded = true;
        }
        drawable = JLatexMathDrawable.builder(latex)
                .textSize(textSizePx)
                .color(colorArgb)
                .build();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int h = drawable.getIntrinsicHeight();
        int w = drawable.getIntrinsicWidth();
        if (fm != null) {
            // A formula taller than the font's line grows the line evenly above and below;
            // otherwise the font's own metrics are used.
            Paint.FontMetricsInt bfm = paint.getFontMetricsInt();
            int baseH = bfm.bottom - bfm.top;
            // E.g. a 50px formula in a 38px line: extra is 6, so 6px is added above and below and
            // the line becomes 50px.
            if (h > baseH) {
                int extra = (h - baseH) / 2;
                fm.top    = bfm.top - extra;
                fm.ascent = bfm.ascent - extra;
                fm.descent = bfm.descent + extra;
                fm.bottom = bfm.bottom + extra;
            } else {
                fm.top = bfm.top;
                fm.ascent = bfm.ascent;
                fm.descent = bfm.descent;
                fm.bottom = bfm.bottom;
            }
        }
        // Bounds are set only here, so draw relies on measurement having run first.
        drawable.setBounds(0, 0, w, h);
        return w;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        drawable.icon().setForeground(new Color(paint.getColor()));
        // E.g. with top 0, bottom 50 and a 40px formula, drawing starts at y = 25 - 20 = 5.
        canvas.save();
        // Center the formula vertically in the line's box.
        canvas.translate(x, top + (bottom - top) / 2 - drawable.getIntrinsicHeight() / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
