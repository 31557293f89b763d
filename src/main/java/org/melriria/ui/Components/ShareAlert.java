package org.melriria.ui.Components;

import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;

/**
 * Holds the types of the share sheet that other screens reuse.
 */
public class ShareAlert {

    /**
     * One chat found by a local dialog search: the user or chat, its dialog, the date of its last
     * message and the name it was matched by.
     */
    public static class DialogSearchResult {
        public TLRPC.Dialog dialog = new TLRPC.TL_dialog();
        public TLObject object;
        public int date;
        public CharSequence name;
    }
}
