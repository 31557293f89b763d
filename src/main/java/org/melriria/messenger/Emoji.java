package org.melriria.messenger;

import android.graphics.Paint;

/**
 * Emoji in texts. They are drawn by the system font, so the text needs no emoji images put in;
 * the methods give the text back for drawing as it is.
 */
public class Emoji {

    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        return replaceEmoji(cs, fontMetrics, AndroidUtilities.dp(16), createNew);
    }

    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        if (cs == null || cs.length() == 0) {
            return cs;
        }
        return createNew ? new android.text.SpannableStringBuilder(cs) : cs;
    }
}
