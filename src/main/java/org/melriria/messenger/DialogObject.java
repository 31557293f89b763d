/*
 * Maps peers to signed dialog ids, with user ids positive and chat or channel ids negated.
 */
package org.melriria.messenger;

import org.melriria.tgnet.TLRPC;

/** Dialog ids: users are positive, chats and channels negative. */
public class DialogObject {

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        // The first non-zero id wins, in the order user, chat, channel; a null peer gives 0.
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        if (peer.chat_id != 0) {
            return -peer.chat_id;
        }
        return -peer.channel_id;
    }
}
