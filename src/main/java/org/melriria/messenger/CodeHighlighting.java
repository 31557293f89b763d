package org.melriria.messenger;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Code in messages. */
public class CodeHighlighting {

    /**
     * Marks a piece of text as code: drawn in a monospace face (smaller when smallerSize), and
     * carrying its kind (0 a code block, 1 inline code), its language and its plain code for copying.
     */
    public static class Span extends MetricAffectingSpan {

        public final boolean smallerSize;
        public final int currentType;
        public final Typeface typeface;
        public final String lng;
        public final String code;

        public Span(boolean smallerSize, int type, Typeface typeface, String lng, String code) {
            this.smallerSize = smallerSize;
            this.currentType = type;
            this.typeface = typeface;
            this.lng = lng;
            this.code = code;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            apply(p);
        }

        @Override
        public void updateDrawState(TextPaint p) {
            apply(p);
        }

        private void apply(TextPaint p) {
            if (smallerSize) {
                p.setTextSize(p.getTextSize() * 0.8f);
            }
            p.setTypeface(typeface != null ? typeface : Typeface.MONOSPACE);
        }
    }
}
