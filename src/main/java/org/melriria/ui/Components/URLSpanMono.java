/*
 * Switches the text it covers to the monospace typeface, both when measuring and when drawing.
 * copyToClipboard puts the characters between start and end of the text it was built with onto the
 * clipboard as plain text.
 */
package org.melriria.ui.Components;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.melriria.messenger.ApplicationLoader;

/**
 * Monospace (code) text. Pressing it copies the covered text instead of opening anything.
 */
public class URLSpanMono extends MetricAffectingSpan {

    private final CharSequence text;
    private final int start;
    private final int end;

    /**
     * start and end index into text; copyToClipboard's subSequence needs 0 <= start <= end <=
     * text.length().
     */
    public URLSpanMono(CharSequence text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text.subSequence(start, end).toString()));
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Set while measuring too, so line widths match the monospace glyphs that are drawn.
        paint.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setUnderlineText(false);
    }
}
