/*
 * Keeps one SQLite cache per account slot and writes users, chats and user photos into it, each
 * row holding an object as Gson JSON under its id. Writes run as runnables on the account's
 * storageQueue, or on the caller's thread when putUsersAndChats is told not to queue. Both paths
 * reach the same database through getDatabase. Errors are logged and swallowed, so callers get
 * neither a result nor a failure back.
 */
package org.melriria.messenger;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.melriria.tgnet.TLRPC;

import java.util.ArrayList;

/** The account's stored users, chats and user photos, written on its own queue. */
public class MessagesStorage extends BaseController {

    /**
     * One storage per account slot, indexed from 0 to MAX_ACCOUNT_COUNT - 1, and created on first
     * use by getInstance.
     */
    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final DispatchQueue storageQueue;
    private SQLiteOpenHelper database;

    public static MessagesStorage getInstance(int num) {
        MessagesStorage localInstance = Instance[num];
        // Double-checked creation: the lock is taken only while the slot is empty, and the slot is
        // read again inside it so two threads cannot each create a storage.
        if (localInstance == null) {
            synchronized (MessagesStorage.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MessagesStorage(num);
                }
            }
        }
        return localInstance;
    }

    public MessagesStorage(int instance) {
        super(instance);
        storageQueue = new DispatchQueue("storageQueue_" + instance);
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    /**
     * Synchronized because it is reached from the storage queue and, through putUsersAndChats
     * without the queue, from callers' threads; the helper is built once and later calls reuse it.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            // The file name carries the account suffix, so account 0 uses cache.db and account 1
            // uses cache1.db; the schema is version 1 and onUpgrade does nothing.
            database = new SQLiteOpenHelper(ApplicationLoader.applicationContext, "cache" + UserConfig.getAcountAppendString(currentAccount) + ".db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE users(uid INTEGER PRIMARY KEY, data TEXT)");
                    db.execSQL("CREATE TABLE chats(uid INTEGER PRIMARY KEY, data TEXT)");
                    // A user may have several photos, so rows are keyed by user and photo id
                    // together, and clearUserPhotos deletes every row of one uid.
                    db.execSQL("CREATE TABLE user_photos(uid INTEGER, id INTEGER, data TEXT, PRIMARY KEY(uid, id))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return database.getWritableDatabase();
    }

    /** Forgets the stored profile photos of the user. */
    public void clearUserPhotos(long uid) {
        storageQueue.postRunnable(() -> {
            try {
                getDatabase().delete("user_photos", "uid = ?", new String[]{String.valueOf(uid)});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /** Stores the users and chats, replacing older copies. */
    public void putUsersAndChats(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean withTransaction, boolean useQueue) {
        // With withTransaction, setTransactionSuccessful is reached only when every insert ran, so
        // a thrown exception makes endTransaction roll the whole batch back before the outer catch
        // logs it.
        Runnable runnable = () -> {
            try {
                SQLiteDatabase db = getDatabase();
                if (withTransaction) {
                    db.beginTransaction();
                }
                try {
                    if (users != null) {
                        for (TLRPC.User user : users) {
                            ContentValues values = new ContentValues();
                            values.put("uid", user.id);
                            values.put("data", ApplicationLoader.getGson().toJson(user));
                            // CONFLICT_REPLACE swaps out the row with the same uid, so storing a
                            // user twice keeps only the latest JSON.
                            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    if (chats != null) {
                        for (TLRPC.Chat chat : chats) {
                            ContentValues values = new ContentValues();
                            values.put("uid", chat.id);
                            values.put("data", ApplicationLoader.getGson().toJson(chat));
                            db.insertWithOnConflict("chats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    if (withTransaction) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (withTransaction) {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        };
        if (useQueue) {
            storageQueue.postRunnable(runnable);
        } else {
            runnable.run();
        }
    }
}
