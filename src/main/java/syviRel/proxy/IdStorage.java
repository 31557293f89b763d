package syviRel.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.melriria.messenger.ApplicationLoader;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the string ids of the servers (chat guids, assistant message ids, story ids) the small
 * numeric ids the UI works with, and maps them back. A chat gets one number n: users are n,
 * channels and groups -n. Numbers are handed out in order and kept for the life of the process.
 */
public class IdStorage {

    private static volatile IdStorage instance;

    public static IdStorage getInstance() {
        if (instance == null) {
            synchronized (IdStorage.class) {
                if (instance == null) {
                    instance = new IdStorage();
                }
            }
        }
        return instance;
    }

    private final NumberMap dialogIds = new NumberMap();
    private final NumberMap aiMessageIds = new NumberMap();
    private final NumberMap storyIds = new NumberMap();
    private DataBaseHelper dataBaseHelper;

    public long generateDialogId(String guid) {
        return dialogIds.numberOf(guid);
    }

    public long generateNegativeDialogId(String guid) {
        return -dialogIds.numberOf(guid);
    }

    /** The guid of a dialog id (either sign), or null when it was never generated. */
    public String getDialogId(long dialogId) {
        return dialogIds.keyOf((int) Math.abs(dialogId));
    }

    public int generateAiMessageId(String aiMessageId) {
        return aiMessageIds.numberOf(aiMessageId);
    }

    public String getAiMessageId(int localId) {
        return aiMessageIds.keyOf(localId);
    }

    public int generateStoryId(String storyId) {
        return storyIds.numberOf(storyId);
    }

    public String getStoryId(int localId) {
        return storyIds.keyOf(localId);
    }

    public synchronized DataBaseHelper getDataBaseHelper() {
        if (dataBaseHelper == null) {
            dataBaseHelper = new DataBaseHelper(ApplicationLoader.applicationContext);
        }
        return dataBaseHelper;
    }

    private static class NumberMap {
        private final Map<String, Integer> numbers = new ConcurrentHashMap<>();
        private final Map<Integer, String> keys = new ConcurrentHashMap<>();

        synchronized int numberOf(String key) {
            Integer number = numbers.get(key);
            if (number == null) {
                number = numbers.size() + 1;
                numbers.put(key, number);
                keys.put(number, key);
            }
            return number;
        }

        String keyOf(int number) {
            return keys.get(number);
        }
    }

    /**
     * Local store of downloaded story files and the time (seconds) after which they expire.
     */
    public static class DataBaseHelper extends SQLiteOpenHelper {

        DataBaseHelper(Context context) {
            super(context, "id_storage.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE rubino_files (name TEXT PRIMARY KEY, expire_time INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS rubino_files");
            onCreate(db);
        }

        /** Records a loaded story file (a name in the cache folder) and when (seconds) it expires. */
        public synchronized void addRubinoFile(String name, long expireTime) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("expire_time", expireTime);
            getWritableDatabase().insertWithOnConflict("rubino_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /** Removes the expired entries and returns their file names. */
        public synchronized ArrayList<String> checkExpiredRubinoFiles() {
            ArrayList<String> names = new ArrayList<>();
            String now = String.valueOf(System.currentTimeMillis() / 1000);
            SQLiteDatabase db = getWritableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT name FROM rubino_files WHERE expire_time < ?", new String[]{now})) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            }
            db.delete("rubino_files", "expire_time < ?", new String[]{now});
            return names;
        }
    }
}
