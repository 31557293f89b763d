package org.melriria.messenger;

import org.melriria.tgnet.TLRPC;

import syviRel.proxy.DialogsProxy;

/** Questions about a chat. */
public class ChatObject {

    /** A broadcast channel (a supergroup is also a channel object, flagged megagroup). */
    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    /** True when the current account is not a member of the chat. */
    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || DialogsProxy.getInstance(UserConfig.selectedAccount).isNotInChat(chat);
    }

    public static boolean hasAdminRights(TLRPC.Chat chat) {
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    public static String getPublicUsername(TLRPC.Chat chat) {
        return chat == null ? null : chat.username;
    }
}
