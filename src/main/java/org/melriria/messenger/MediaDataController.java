package org.melriria.messenger;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

import org.melriria.tgnet.TLRPC;

import java.util.ArrayList;

/** Styles of message texts. */
public class MediaDataController {

    /**
     * Marks the runs that the message's entities cover as emphasised (bold) in the spannable,
     * limited to the text's length.
     */
    public static void addTextStyleRuns(ArrayList<TLRPC.MessageEntity> entities, CharSequence text, Spannable spannable, int allowedFlags) {
        if (entities == null || spannable == null) {
            return;
        }
        int length = Math.min(text == null ? 0 : text.length(), spannable.length());
        for (TLRPC.MessageEntity entity : entities) {
            int start = Math.max(0, entity.offset);
            int end = Math.min(length, entity.offset + entity.length);
            if (start < end) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
