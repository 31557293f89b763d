package org.melriria.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ChatActivity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import ir.aaap.messengercore.model.ObjectInfo;
import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;

/** The users, chats and dialogs an account knows, and opening chats with them. */
public class MessagesController extends BaseController {

    /** Everything about the users changed (name, avatar and status bits together). */
    public static final int UPDATE_MASK_ALL = 0b111;

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    /** Longest text a message may carry. */
    public int maxMessageLength = 4096;

    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    /** Dialogs to offer first when forwarding (the user's own saved messages, when known). */
    public final ArrayList<TLRPC.Dialog> dialogsForward = new ArrayList<>();
    private StoriesController storiesController;

    public static MessagesController getInstance(int num) {
        MessagesController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (MessagesController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MessagesController(num);
                }
            }
        }
        return localInstance;
    }

    public MessagesController(int num) {
        super(num);
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public synchronized StoriesController getStoriesController() {
        if (storiesController == null) {
            storiesController = new StoriesController(currentAccount);
        }
        return storiesController;
    }

    public TLRPC.User getUser(long id) {
        return users.get(id);
    }

    public TLRPC.Chat getChat(long id) {
        return chats.get(id);
    }

    /** Keeps the user; a copy from the cache does not replace one already known. Returns true when stored. */
    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return false;
        }
        if (fromCache && users.containsKey((long) user.id)) {
            return false;
        }
        users.put((long) user.id, user);
        if (user.self) {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
        }
        return true;
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        if (fromCache && chats.containsKey((long) chat.id)) {
            return;
        }
        chats.put((long) chat.id, chat);
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return allDialogs;
    }

    /**
     * A chat can be opened when the arguments name a user or a chat, unless the chat is a known
     * private one (no public username) that the account is not a member of.
     */
    public boolean checkCanOpenChat(Bundle bundle, BaseFragment fragment) {
        if (bundle == null || fragment == null) {
            return false;
        }
        int userId = bundle.getInt("user_id", 0);
        int chatId = bundle.getInt("chat_id", 0);
        if (userId == 0 && chatId == 0) {
            return false;
        }
        if (chatId != 0) {
            TLRPC.Chat chat = getChat(chatId);
            if (chat != null && TextUtils.isEmpty(chat.username) && ChatObject.isNotInChat(chat)) {
                return false;
            }
        }
        return true;
    }

    /** Opens the chat with the user, or with the chat when no user is given. */
    public static void openChatOrProfileWith(TLRPC.User user, TLRPC.Chat chat, BaseFragment fragment, int type, boolean closeLast) {
        if ((user == null && chat == null) || fragment == null) {
            return;
        }
        Bundle args = new Bundle();
        if (user != null) {
            args.putInt("user_id", user.id);
        } else {
            args.putInt("chat_id", chat.id);
        }
        fragment.presentFragment(new ChatActivity(args));
    }

    /** Opens the known user or chat with this public username. */
    public void openByUserName(String username, BaseFragment fragment, int type) {
        if (username == null || fragment == null) {
            return;
        }
        String name = username.startsWith("@") ? username.substring(1) : username;
        for (TLRPC.User user : users.values()) {
            if (name.equalsIgnoreCase(user.username)) {
                openChatOrProfileWith(user, null, fragment, type, false);
                return;
            }
        }
        for (TLRPC.Chat chat : chats.values()) {
            if (name.equalsIgnoreCase(chat.username)) {
                openChatOrProfileWith(null, chat, fragment, type, false);
                return;
            }
        }
    }

    /** Joins the channel: the account's copy of the channel becomes a membership. */
    public void addUserToChat(long chatId, TLRPC.User user, int forwardCount, String botHash, BaseFragment fragment, Runnable onFinishRunnable) {
        setMember(chatId, true);
        if (onFinishRunnable != null) {
            AndroidUtilities.runOnUIThread(onFinishRunnable);
        }
    }

    /** Leaves the channel: the account's copy of the channel stops being a membership. */
    public void deleteParticipantFromChat(long chatId, TLRPC.User user, TLRPC.Chat chat, TLObject info, boolean forceDelete, boolean revoke) {
        setMember(chatId, false);
    }

    private void setMember(long chatId, boolean member) {
        ObjectInfo.ChannelInfo info = ServiceLocator.getInstance(currentAccount).getCoreMainClass().getChatInstant(IdStorage.getInstance().getDialogId(chatId));
        if (info != null) {
            info.is_member = member;
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }
}
