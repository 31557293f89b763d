package syviRel.proxy;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.ObjectInfo;

import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Components.ShareAlert;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import syviRel.ServiceLocator;
import syviRel.utilites.ChatConverter;

/**
 * Answers questions about the account's chats (kind, membership, search) from the messenger
 * core's cache, by the numeric dialog ids of {@link IdStorage}.
 */
public class DialogsProxy {

    private static final DialogsProxy[] instances = new DialogsProxy[3];

    public static synchronized DialogsProxy getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new DialogsProxy(account);
        }
        return instances[account];
    }

    private final int currentAccount;

    private DialogsProxy(int account) {
        currentAccount = account;
    }

    private CoreMainClass getCore() {
        return ServiceLocator.getInstance(currentAccount).getCoreMainClass();
    }

    /** The kind of the chat; unknown chats are users for positive ids and channels otherwise. */
    public ChatType getChatType(long dialogId) {
        ChatAbsObject abs = getCore().getAbsInstant(IdStorage.getInstance().getDialogId(dialogId));
        if (abs != null && abs.type != null) {
            return abs.type;
        }
        return dialogId > 0 ? ChatType.User : ChatType.Channel;
    }

    /** True unless the cached channel info says the user is a member. */
    public boolean isNotInChat(TLRPC.Chat chat) {
        ObjectInfo.ChannelInfo info = getCore().getChatInstant(IdStorage.getInstance().getDialogId(chat.id));
        return info == null || !info.is_member;
    }

    /**
     * Adds a ShareAlert.DialogSearchResult to results for each cached chat whose title contains
     * query (ignoring case). Channels only when includeChannels; excludedDialogIds (may be null)
     * are skipped; onlyType (may be null) keeps one kind of chat.
     */
    public void localSearch(boolean includeChannels, String query, Set<Long> excludedDialogIds, ChatType onlyType, ArrayList<Object> results) {
        if (query == null) {
            return;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return;
        }
        CoreMainClass core = getCore();
        for (ChatAbsObject abs : core.getAbsListInstant()) {
            if (abs.title == null || abs.type == null || !abs.title.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            if ((!includeChannels && abs.type == ChatType.Channel) || (onlyType != null && abs.type != onlyType)) {
                continue;
            }
            long dialogId = ChatConverter.getDialogId(abs.object_guid, abs.type);
            if (excludedDialogIds != null && excludedDialogIds.contains(dialogId)) {
                continue;
            }
            ShareAlert.DialogSearchResult result = new ShareAlert.DialogSearchResult();
            TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
            dialog.id = dialogId;
            result.dialog = dialog;
            result.name = abs.title;
            if (abs.type == ChatType.User) {
                ObjectInfo info = core.getObjectInfoInstant(abs.object_guid);
                result.object = ChatConverter.convertUser(core, (int) dialogId, abs, info != null ? info.userInfo : null, null);
            } else {
                TLRPC.Chat chat = new TLRPC.TL_channel();
                chat.id = (int) -dialogId;
                ChatConverter.setAbsInfoForChannelGroup(chat, abs);
                result.object = chat;
            }
            results.add(result);
        }
    }
}
