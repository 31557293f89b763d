package org.melriria.ui.Components;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import org.melriria.ui.ActionBar.Theme;

/**
 * A text colour taken from a theme key each time the text is drawn, so it follows theme changes.
 */
public class ForegroundColorSpanThemable extends ForegroundColorSpan {

    private final int colorKey;

    public ForegroundColorSpanThemable(int colorKey) {
        super(Theme.getColor(colorKey));
        this.colorKey = colorKey;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(Theme.getColor(colorKey));
    }
}
