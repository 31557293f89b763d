package org.melriria.ui.Components;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * Helpers for texts with emoji spans that are shown in more than one view.
 */
public class AnimatedEmojiSpan {

    private AnimatedEmojiSpan() {
    }

    /**
     * Returns a separate copy of the text carrying the same spans at the same ranges, so a
     * preview can be changed or restyled without touching the original text. Null stays null.
     */
    public static Spannable cloneSpans(Spannable text) {
        if (text == null) {
            return null;
        }
        return new SpannableStringBuilder(text);
    }
}
