/*
 * Lays out a fixed text once into a StaticLayout and draws that layout on demand. Each setter that
 * can change the line breaks (alignment, line count, maximum width) rebuilds the layout through
 * update. Width and height are read from the current layout, so they reflect the last setting.
 */
package org.melriria.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import org.melriria.messenger.AndroidUtilities;

/**
 * A piece of text drawn straight on a canvas, its top left at the canvas origin. It is one line
 * unless multiline sets more lines; a maximum width wraps it (or ellipsizes the last line).
 */
public class Text {

    private final CharSequence text;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private int maxLines = 1;
    /**
     * -1 means no width limit.
     */
    private int maxWidth = -1;
    private StaticLayout layout;

    public Text(CharSequence text, float textSizeDp, Typeface typeface) {
        this.text = text == null ? "" : text;
        paint.setTextSize(AndroidUtilities.dp(textSizeDp));
        paint.setTypeface(typeface);
        update();
    }

    /**
     * No rebuild here: colour does not change the layout's measurements.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    public void align(Layout.Alignment alignment) {
        this.alignment = alignment;
        update();
    }

    public void multiline(int maxLines) {
        // Values below 1 become 1, so the text always has at least one line.
        this.maxLines = Math.max(1, maxLines);
        update();
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = (int) maxWidth;
        update();
    }

    private void update() {
        // The layout width is the text's one-line width, capped by maxWidth. With several lines
        // and a limit, the full maxWidth is used so wrapping can fill it. Example: desired 300,
        // maxWidth 200: one line gives width 200 with the line ellipsized at the end; maxLines 3
        // gives width 200 and up to three wrapped lines.
        int desired = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        int layoutWidth = maxWidth >= 0 ? Math.min(desired, maxWidth) : desired;
        if (maxLines > 1 && maxWidth >= 0) {
            layoutWidth = maxWidth;
        }
        layout = StaticLayoutEx.createStaticLayout(text, paint, layoutWidth, alignment, 1f, 0, false, TextUtils.TruncateAt.END, layoutWidth, maxLines, false);
    }

    public float getWidth() {
        return layout.getWidth();
    }

    public float getHeight() {
        return layout.getHeight();
    }

    public void draw(Canvas canvas) {
        layout.draw(canvas);
    }
}
