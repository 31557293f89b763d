package syviRel.utilites;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.ObjectInfo;

import org.melriria.messenger.MessagesController;
import org.melriria.messenger.UserConfig;
import org.melriria.tgnet.TLRPC;

import syviRel.proxy.IdStorage;

/**
 * Turns the messenger core's chats into the UI's user/chat objects and numeric dialog ids.
 */
public class ChatConverter {

    /** Users get a positive dialog id, groups and channels a negative one. */
    public static long getDialogId(String objectGuid, ChatType type) {
        return type == ChatType.User
                ? IdStorage.getInstance().generateDialogId(objectGuid)
                : IdStorage.getInstance().generateNegativeDialogId(objectGuid);
    }

    /**
     * A user with the given id, from the chat's short form and (when known) its full info.
     * user, when given, is filled instead of a new object. A user not known yet is stored, so its chat can be opened.
     */
    public static TLRPC.User convertUser(CoreMainClass core, int id, ChatAbsObject abs, ObjectInfo.UserInfo userInfo, TLRPC.User user) {
        TLRPC.User result = user != null ? user : new TLRPC.User();
        result.id = id;
        if (userInfo == null && abs != null && core != null) {
            ObjectInfo info = core.getObjectInfoInstant(abs.object_guid);
            userInfo = info != null ? info.userInfo : null;
        }
        if (userInfo != null) {
            result.first_name = userInfo.first_name;
            result.last_name = userInfo.last_name;
            result.username = userInfo.username;
            result.phone = userInfo.phone;
        } else if (abs != null) {
            result.first_name = abs.title;
        }
        MessagesController.getInstance(UserConfig.selectedAccount).putUser(result, true);
        return result;
    }

    /** A channel for the chat, or null when its short form is unknown. A chat not known yet is stored, so it can be opened. */
    public static TLRPC.Chat convertChannelGroup(CoreMainClass core, ChatAbsObject abs, ObjectInfo.ChannelInfo channelInfo) {
        if (abs == null) {
            return null;
        }
        if (channelInfo == null && core != null) {
            channelInfo = core.getChatInstant(abs.object_guid);
        }
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = (int) -getDialogId(abs.object_guid, abs.type != null ? abs.type : ChatType.Channel);
        setAbsInfoForChannelGroup(chat, abs);
        if (channelInfo != null) {
            chat.username = channelInfo.username;
            chat.participants_count = channelInfo.count_members;
        }
        MessagesController.getInstance(UserConfig.selectedAccount).putChat(chat, true);
        return chat;
    }

    public static void setAbsInfoForChannelGroup(TLRPC.Chat chat, ChatAbsObject abs) {
        chat.title = abs.title;
        chat.megagroup = abs.type == ChatType.Group;
    }
}
