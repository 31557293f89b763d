package org.melriria.messenger;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import org.melriria.tgnet.TLRPC;

import java.util.ArrayList;

/** Styles of message texts. */
public class MediaDataController {

    /**
     * Styles the runs that the message's style entities cover in the spannable, limited to the
     * text's length: bold ones bold, code and code blocks monospace; links and mentions are not
     * style runs and stay as they are.
     */
    public static void addTextStyleRuns(ArrayList<TLRPC.MessageEntity> entities, CharSequence text, Spannable spannable, int allowedFlags) {
        if (entities == null || spannable == null) {
            return;
        }
        int length = Math.min(text == null ? 0 : text.length(), spannable.length());
        for (TLRPC.MessageEntity entity : entities) {
            int start = Math.max(0, entity.offset);
            int end = Math.min(length, entity.offset + entity.length);
            Object style;
            if (entity instanceof TLRPC.TL_messageEntityBold) {
                style = new StyleSpan(Typeface.BOLD);
            } else if (entity instanceof TLRPC.TL_messageEntityCode || entity instanceof TLRPC.TL_messageEntityPre) {
                style = new TypefaceSpan("monospace");
            } else {
                continue;
            }
            if (start < end) {
                spannable.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
