/*
 * Keeps one controller per account that holds the known users and chats in concurrent maps keyed
 * by id, loads the account's dialog list from the messenger API, opens chats and joins or leaves
 * channels. The first getAllDialogs call starts loadDialogs, whose listener turns each returned
 * chat into a TL_dialog plus a stored user or chat on the UI thread and then posts
 * dialogsNeedReload. putUser also makes the account's own user the current user in UserConfig.
 * joinOrLeave sends the channel action, asks for the channel's info again and posts
 * dialogsNeedReload once that info arrives.
 */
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

import org.json.JSONObject;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.GetChatsOutput;
import ir.aaap.messengercore.network.Network;
import syviRel.utilites.ChatConverter;
import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;

/** The users, chats and dialogs an account knows, and opening chats with them. */
public class MessagesController extends BaseController {

    /** Everything about the users changed (name, avatar and status bits together). */
    public static final int UPDATE_MASK_ALL = 0b111;

    /**
     * Has one slot per account index, filled lazily by getInstance, so num must lie in [0,
     * MAX_ACCOUNT_COUNT) or the lookup throws.
     */
    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    /** Longest text a message may carry. */
    public int maxMessageLength = 4096;

    /**
     * Ids are stored widened to long, so putUser casts the int id and getUser(long) finds the same
     * entry.
     */
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    /**
     * Is cleared and refilled only inside the UI-thread part of onDidLoad, and getAllDialogs hands
     * out this same list rather than a copy.
     */
    private final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    /** Dialogs to offer first when forwarding (the user's own saved messages, when known). */
    public final ArrayList<TLRPC.Dialog> dialogsForward = new ArrayList<>();
    private StoriesController storiesController;
    /**
     * dialogsLoading stops a second request while one is pending, and dialogsLoaded is never
     * reset, so loading happens once per controller.
     */
    private boolean dialogsLoading;
    private boolean dialogsLoaded;

    /**
     * The check is made again under the class lock so that two threads arriving together do not
     * each create a controller for the same account.
     */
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

    /**
     * These settings live in the "mainconfig" preferences file, which all accounts share.
     */
    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    /**
     * Is synchronized so that concurrent first calls create only one StoriesController.
     */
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
        // If user 5 is already known, a cached copy of user 5 is ignored and the method returns
        // false, while a fresh copy replaces it.
        if (fromCache && users.containsKey((long) user.id)) {
            return false;
        }
        users.put((long) user.id, user);
        // The account's own user also becomes UserConfig's current user.
        if (user.self) {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
        }
        return true;
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        // Uses the same rule as putUser, but the caller cannot tell whether the chat was stored.
        if (fromCache && chats.containsKey((long) chat.id)) {
            return;
        }
        chats.put((long) chat.id, chat);
    }

    /** The account's chats; the first call loads them (dialogsNeedReload is posted when they arrive). */
    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        // The first call returns the list while it is still empty, and its contents arrive later
        // together with dialogsNeedReload.
        if (!dialogsLoaded && !dialogsLoading) {
            loadDialogs();
        }
        return allDialogs;
    }

    /** Asks the messenger API for the account's chats, newest first; the own user's chat goes to dialogsForward. */
    private void loadDialogs() {
        dialogsLoading = true;
        CoreMainClass core = ServiceLocator.getInstance(currentAccount).getCoreMainClass();
        core.getChats(new LoadListener<GetChatsOutput>() {
            @Override
            public void onDidLoad(GetChatsOutput output) {
                // The listener may be called off the UI thread, so every change to the shared
                // dialog state is moved onto the UI thread.
                AndroidUtilities.runOnUIThread(() -> {
                    dialogsLoading = false;
                    dialogsLoaded = true;
                    allDialogs.clear();
                    dialogsForward.clear();
                    // A null abs_objects counts as no chats, so the load still finishes and still
                    // posts its notification.
                    for (ChatAbsObject abs : output.abs_objects != null ? output.abs_objects : new ChatAbsObject[0]) {
                        TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
                        dialog.id = ChatConverter.getDialogId(abs.object_guid, abs.type);
                        if (abs.type == ChatType.User) {
                            TLRPC.User user = ChatConverter.convertUser(core, (int) dialog.id, abs, null, null);
                            // A user is the account's own user when its guid equals
                            // output.user_guid, and putUser then records it as the current user.
                            user.self = abs.object_guid.equals(output.user_guid);
                            putUser(user, false);
                            if (user.self) {
                                dialogsForward.add(dialog);
                            }
                        } else {
                            // Every type other than User is converted and stored as a chat.
                            putChat(ChatConverter.convertChannelGroup(core, abs, null), false);
                        }
                        allDialogs.add(dialog);
                    }
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                });
            }

            @Override
            public void onError(Exception e) {
                // Only the loading flag is reset, so dialogsLoaded stays false and the next
                // getAllDialogs call tries again.
                AndroidUtilities.runOnUIThread(() -> dialogsLoading = false);
                FileLog.e(e);
            }
        });
    }

    /**
     * A chat can be opened when the arguments name a user or a chat, unless the chat is a known
     * private one (no public username) that the account is not a member of.
     */
    public boolean checkCanOpenChat(Bundle bundle, BaseFragment fragment) {
        if (bundle == null || fragment == null) {
            return false;
        }
        // The ids are read as ints, and 0 means that id was not given.
        int userId = bundle.getInt("user_id", 0);
        int chatId = bundle.getInt("chat_id", 0);
        if (userId == 0 && chatId == 0) {
            return false;
        }
        if (chatId != 0) {
            TLRPC.Chat chat = getChat(chatId);
            // An unknown chat (null) may still be opened. Only a known chat with no username that
            // the account is not in is refused.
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
        // When both a user and a chat are given, the user's chat is the one opened.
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
        // A leading @ is dropped and names match without regard to case. Users are searched before
        // chats, the first match wins, and nothing happens when no name matches.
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

    /** Joins the channel on the messenger API, then reloads its info; onFinishRunnable runs after the join. */
    public void addUserToChat(long chatId, TLRPC.User user, int forwardCount, String botHash, BaseFragment fragment, Runnable onFinishRunnable) {
        joinOrLeave(chatId, "Join", onFinishRunnable);
    }

    /** Leaves the channel on the messenger API, then reloads its info. */
    public void deleteParticipantFromChat(long chatId, TLRPC.User user, TLRPC.Chat chat, TLObject info, boolean forceDelete, boolean revoke) {
        joinOrLeave(chatId, "Leave", null);
    }

    private void joinOrLeave(long chatId, String action, Runnable onFinishRunnable) {
        // The numeric chat id is mapped back to the channel's guid, which is what the API request
        // names.
        String guid = IdStorage.getInstance().getDialogId(chatId);
        try {
            JSONObject input = new JSONObject();
            input.put("channel_guid", guid);
            input.put("action", action);
            MessengerNetwork.getInstance(currentAccount).send("joinChannelAction", input, new Network.ResponseListener() {
                @Override
                public void onResponse(String result) {
                    // After the server answers, the channel's info is reloaded so the dialog list
                    // can show the new membership.
                    ServiceLocator.getInstance(currentAccount).getCoreMainClass().refreshObjectInfo(guid, ChatType.Channel, true, new LoadListener<String>() {
                        @Override
                        public void onDidLoad(String objectGuid) {
                            AndroidUtilities.runOnUIThread(() -> getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload));
                        }

                        @Override
                        public void onError(Exception e) {
                            FileLog.e(e);
                        }
                    }, false);
                    // onFinishRunnable runs as soon as the reload has been requested, not after it
                    // finishes, on whichever thread delivered the response, and it is skipped when
                    // the request fails.
                    if (onFinishRunnable != null) {
                        onFinishRunnable.run();
                    }
                }

                @Override
                public void onError(Exception error) {
                    FileLog.e(error);
                }
            });
        } catch (Exception e) {
            // A failure while building the JSON request is only logged, so neither the request nor
            // the callback happens.
            FileLog.e(e);
        }
    }
}
