package ir.aaap.messengercore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.GetChatsOutput;
import ir.aaap.messengercore.model.Message;
import ir.aaap.messengercore.model.ObjectInfo;
import ir.aaap.messengercore.network.Network;
import ir.aaap.messengercore.network.RetryObject;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.api.ExistStatusEnum;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameOutput;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The messenger core of one account: a cache of chats (short form and full info), of the
 * messages loaded for them and of the story state of their Rubino profiles. Missing entries are
 * fetched from the messenger API through a {@link Network}; the short chat forms are also kept in
 * a local database so they are known again after a restart.
 * <p>
 * Messenger API methods used (inputs / results under "data"):
 * getAbsObjects {objects_guids} → {abs_objects:[ChatAbsObject]};
 * getObjectInfo {object_guid, object_type} → {object_info:ObjectInfo, abs_object:ChatAbsObject};
 * getMessagesByID {object_guid, message_ids} → {messages:[Message]};
 * getStoryChats {} → {abs_objects:[ChatAbsObject]};
 * getChats {} → {abs_objects:[ChatAbsObject], object_infos:[ObjectInfo], user_guid} (the account's chats; user_guid is its own user).
 */
public class CoreMainClass {

    private final int currentAccount;
    private final Network network;
    private final Supplier<String> authSupplier;
    private final Supplier<RubinoCore> rubinoCoreSupplier;
    private final Gson gson = new Gson();

    private final Map<String, ChatAbsObject> absMap = new ConcurrentHashMap<>();
    private final Map<String, ObjectInfo> objectInfoMap = new ConcurrentHashMap<>();
    private final Map<String, Message> messageMap = new ConcurrentHashMap<>();
    private final Map<String, Integer> storySeenTimeMap = new ConcurrentHashMap<>();
    private final Set<Integer> rubinoRequestIds = ConcurrentHashMap.newKeySet();
    private ChatDatabase chatDatabase;
    private volatile boolean chatMapLoadedFromDb;

    public CoreMainClass(int currentAccount, Network network, Supplier<String> authSupplier, Supplier<RubinoCore> rubinoCoreSupplier) {
        this.currentAccount = currentAccount;
        this.network = network;
        this.authSupplier = authSupplier;
        this.rubinoCoreSupplier = rubinoCoreSupplier;
    }

    public ChatAbsObject getAbsInstant(String objectGuid) {
        return objectGuid == null ? null : absMap.get(objectGuid);
    }

    /** Every cached chat in short form. */
    public ArrayList<ChatAbsObject> getAbsListInstant() {
        return new ArrayList<>(absMap.values());
    }

    public ObjectInfo getObjectInfoInstant(String objectGuid) {
        return objectGuid == null ? null : objectInfoMap.get(objectGuid);
    }

    /** The channel part of the cached full info of a chat, or null. */
    public ObjectInfo.ChannelInfo getChatInstant(String objectGuid) {
        ObjectInfo info = getObjectInfoInstant(objectGuid);
        return info != null ? info.channelInfo : null;
    }

    public Message getMessageInstant(String objectGuid, long messageId) {
        return messageMap.get(messageKey(objectGuid, messageId));
    }

    /** Loads the short forms of the chats not cached yet; reports how many of guids are known. */
    public void getChatAbsList(Set<String> guids, LoadListener<Integer> listener) {
        JsonArray missing = new JsonArray();
        for (String guid : guids) {
            if (!absMap.containsKey(guid)) {
                missing.add(guid);
            }
        }
        if (missing.size() == 0) {
            listener.onDidLoad(countKnown(guids));
            return;
        }
        JsonObject input = new JsonObject();
        input.add("objects_guids", missing);
        send("getAbsObjects", input, data -> {
            putAbsObjects(gson.fromJson(data.get("abs_objects"), ChatAbsObject[].class));
            listener.onDidLoad(countKnown(guids));
        }, listener::onError);
    }

    /**
     * Fetches the full info of a chat (unless cached and not forced) and reports its guid.
     * saveAbsToDb: whether the chat's short form that comes with it is also stored on the device.
     */
    public void refreshObjectInfo(String objectGuid, ChatType type, boolean force, LoadListener<String> listener, boolean saveAbsToDb) {
        if (!force && objectInfoMap.containsKey(objectGuid) && absMap.containsKey(objectGuid)) {
            listener.onDidLoad(objectGuid);
            return;
        }
        JsonObject input = new JsonObject();
        input.addProperty("object_guid", objectGuid);
        input.addProperty("object_type", type.name());
        send("getObjectInfo", input, data -> {
            ObjectInfo info = gson.fromJson(data.get("object_info"), ObjectInfo.class);
            ChatAbsObject abs = gson.fromJson(data.get("abs_object"), ChatAbsObject.class);
            if (info == null) {
                listener.onError(new Exception("No info for " + objectGuid));
                return;
            }
            objectInfoMap.put(objectGuid, info);
            if (abs != null && abs.object_guid != null) {
                absMap.put(abs.object_guid, abs);
                if (saveAbsToDb) {
                    getChatDatabase().write(abs.object_guid, gson.toJson(abs));
                }
            }
            listener.onDidLoad(objectGuid);
        }, listener::onError);
    }

    /** Loads one message of a chat into the cache; reports the number of messages loaded. */
    public void loadMessageForChat(String objectGuid, long messageId, LoadListener<Integer> listener) {
        if (messageMap.containsKey(messageKey(objectGuid, messageId))) {
            listener.onDidLoad(1);
            return;
        }
        JsonObject input = new JsonObject();
        input.addProperty("object_guid", objectGuid);
        JsonArray ids = new JsonArray();
        ids.add(messageId);
        input.add("message_ids", ids);
        send("getMessagesByID", input, data -> {
            Message[] messages = gson.fromJson(data.get("messages"), Message[].class);
            int count = 0;
            if (messages != null) {
                for (Message message : messages) {
                    messageMap.put(messageKey(objectGuid, message.message_id), message);
                    count++;
                }
            }
            listener.onDidLoad(count);
        }, listener::onError);
    }

    /**
     * The chats whose Rubino profiles have stories. With force the list is fetched again,
     * otherwise the cached chats with a story are given when there are any.
     */
    public void getStories(boolean force, LoadListener<ArrayList<ChatAbsObject>> listener) {
        if (!force) {
            ArrayList<ChatAbsObject> cached = chatsWithStory(absMap.values());
            if (!cached.isEmpty()) {
                listener.onDidLoad(cached);
                return;
            }
        }
        send("getStoryChats", new JsonObject(), data -> {
            ChatAbsObject[] chats = gson.fromJson(data.get("abs_objects"), ChatAbsObject[].class);
            putAbsObjects(chats);
            ArrayList<ChatAbsObject> list = new ArrayList<>();
            if (chats != null) {
                for (ChatAbsObject chat : chats) {
                    list.add(chat);
                }
            }
            listener.onDidLoad(chatsWithStory(list));
        }, listener::onError);
    }

    /** Loads the account's chats with their full info into the cache and reports them. */
    public void getChats(LoadListener<GetChatsOutput> listener) {
        send("getChats", new JsonObject(), data -> {
            GetChatsOutput output = gson.fromJson(data, GetChatsOutput.class);
            putAbsObjects(output.abs_objects);
            if (output.object_infos != null) {
                for (ObjectInfo info : output.object_infos) {
                    String guid = info.userInfo != null ? info.userInfo.user_guid : info.channelInfo != null ? info.channelInfo.channel_guid : null;
                    if (guid != null) {
                        objectInfoMap.put(guid, info);
                    }
                }
            }
            listener.onDidLoad(output);
        }, listener::onError);
    }

    public boolean checkHasStory(String objectGuid) {
        ChatAbsObject abs = getAbsInstant(objectGuid);
        return abs != null && abs.story != null && abs.story.profile_id != null && !abs.story.profile_id.isEmpty();
    }

    /** Seen when the newest story of the chat is not newer than the last seen story time. */
    public boolean isUserStorySeen(String objectGuid) {
        ChatAbsObject abs = getAbsInstant(objectGuid);
        if (abs == null || abs.story == null) {
            return false;
        }
        Integer seen = storySeenTimeMap.get(objectGuid);
        return seen != null && seen >= abs.story.last_story_time;
    }

    public void seenRubinoStory(String objectGuid, int storyTime) {
        if (objectGuid == null) {
            return;
        }
        storySeenTimeMap.merge(objectGuid, storyTime, Math::max);
    }

    /** Loads the chats stored on this device into the cache, once. */
    public void initChatMapFromDbIfNeeded() {
        if (chatMapLoadedFromDb) {
            return;
        }
        chatMapLoadedFromDb = true;
        for (String json : getChatDatabase().readAll()) {
            ChatAbsObject abs = gson.fromJson(json, ChatAbsObject.class);
            if (abs != null && abs.object_guid != null) {
                absMap.putIfAbsent(abs.object_guid, abs);
            }
        }
    }

    /** Asks the Rubino API whether a profile already has this username. Returns the request id. */
    public int checkRubinoUsername(String username, LoadListener<CoreUtilities.UsernameCheckType> listener) {
        int requestId = rubinoCoreSupplier.get().getProfileByUsername(username, null, null, true, new LoadListener<GetProfileByUsernameOutput>() {
            @Override
            public void onDidLoad(GetProfileByUsernameOutput result) {
                boolean free = result != null && result.getStatus() == ExistStatusEnum.NotExists;
                listener.onDidLoad(free ? CoreUtilities.UsernameCheckType.NotExist : CoreUtilities.UsernameCheckType.Exist);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
        if (requestId != 0) {
            rubinoRequestIds.add(requestId);
        }
        return requestId;
    }

    public void cancelRequest(int requestId) {
        if (rubinoRequestIds.remove(requestId)) {
            rubinoCoreSupplier.get().cancelRequest(requestId);
        } else {
            network.cancelCall(requestId);
        }
    }

    /**
     * The account's auth was refused: everything cached for it is dropped, and its social data too
     * (stored pages, current page, pending requests), as on signing out; the API then reads the
     * auth stored for the account again.
     */
    public void onInvalidAuth() {
        absMap.clear();
        objectInfoMap.clear();
        messageMap.clear();
        storySeenTimeMap.clear();
        getChatDatabase().clear();
        chatMapLoadedFromDb = false;
        rubinoCoreSupplier.get().clearAll(true);
    }

    private interface DataHandler {
        void handle(JsonObject data);
    }

    private interface ErrorHandler {
        void handle(Exception e);
    }

    private void send(String method, JsonObject input, DataHandler onData, ErrorHandler onError) {
        try {
            network.sendV5OrV6(authSupplier.get(), method, new JSONObject(input.toString()), RetryObject.getDefaultRetry(), new Network.ResponseListener() {
                @Override
                public void onResponse(String result) {
                    JsonObject data;
                    try {
                        data = gson.fromJson(result, JsonObject.class).getAsJsonObject("data");
                    } catch (Exception e) {
                        onError.handle(e);
                        return;
                    }
                    onData.handle(data != null ? data : new JsonObject());
                }

                @Override
                public void onError(Exception error) {
                    onError.handle(error);
                }
            });
        } catch (Exception e) {
            onError.handle(e);
        }
    }

    private void putAbsObjects(ChatAbsObject[] chats) {
        if (chats == null) {
            return;
        }
        for (ChatAbsObject chat : chats) {
            if (chat != null && chat.object_guid != null) {
                absMap.put(chat.object_guid, chat);
                getChatDatabase().write(chat.object_guid, gson.toJson(chat));
            }
        }
    }

    private int countKnown(Set<String> guids) {
        int count = 0;
        for (String guid : guids) {
            if (absMap.containsKey(guid)) {
                count++;
            }
        }
        return count;
    }

    private static ArrayList<ChatAbsObject> chatsWithStory(Collection<ChatAbsObject> chats) {
        ArrayList<ChatAbsObject> list = new ArrayList<>();
        for (ChatAbsObject chat : chats) {
            if (chat.story != null && chat.story.profile_id != null) {
                list.add(chat);
            }
        }
        return list;
    }

    private static String messageKey(String objectGuid, long messageId) {
        return objectGuid + "_" + messageId;
    }

    private synchronized ChatDatabase getChatDatabase() {
        if (chatDatabase == null) {
            chatDatabase = new ChatDatabase(org.melriria.messenger.ApplicationLoader.applicationContext, currentAccount);
        }
        return chatDatabase;
    }

    /** Short chat forms of one account, stored as JSON by guid. */
    private static class ChatDatabase extends SQLiteOpenHelper {

        ChatDatabase(Context context, int account) {
            super(context, "core_chats_" + account + ".db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE chat_abs (guid TEXT PRIMARY KEY, json TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS chat_abs");
            onCreate(db);
        }

        synchronized void write(String guid, String json) {
            ContentValues values = new ContentValues();
            values.put("guid", guid);
            values.put("json", json);
            getWritableDatabase().insertWithOnConflict("chat_abs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        synchronized ArrayList<String> readAll() {
            ArrayList<String> list = new ArrayList<>();
            try (Cursor cursor = getReadableDatabase().query("chat_abs", new String[]{"json"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));
                }
            }
            return list;
        }

        synchronized void clear() {
            getWritableDatabase().delete("chat_abs", null, null);
        }
    }
}
