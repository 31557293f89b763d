package ir.velsavan.iptv.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.melriria.messenger.ApplicationLoader;

import ir.velsavan.iptv.model.ApiCacheObject;

/**
 * Per account, a database of API replies kept for use while offline: each reply is stored under
 * (url, request body, app version) with the time it expires.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String TABLE = "api_cache";

    private static final CacheDatabaseHelper[] instances = new CacheDatabaseHelper[3];

    public static synchronized CacheDatabaseHelper getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new CacheDatabaseHelper(ApplicationLoader.applicationContext, account);
        }
        return instances[account];
    }

    private CacheDatabaseHelper(Context context, int account) {
        super(context, "api_cache" + account + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT NOT NULL, input TEXT NOT NULL, app_version TEXT NOT NULL, "
                + "output TEXT, expired_time INTEGER NOT NULL, PRIMARY KEY (url, input, app_version))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Stores the reply, replacing one stored under the same key; expired replies are dropped. */
    public void addOrUpdateApiCache(ApiCacheObject cacheObject) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, "expired_time < ?", new String[]{String.valueOf(System.currentTimeMillis())});
        ContentValues values = new ContentValues();
        values.put("url", key(cacheObject.url));
        values.put("input", key(cacheObject.input));
        values.put("app_version", key(cacheObject.app_version));
        values.put("output", cacheObject.output);
        values.put("expired_time", cacheObject.expiredTime);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored reply for the key, expired or not, or null. */
    public ApiCacheObject getApiCache(String url, String input, String appVersion) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"output", "expired_time"},
                "url = ? AND input = ? AND app_version = ?", new String[]{key(url), key(input), key(appVersion)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new ApiCacheObject(url, input, appVersion, cursor.getString(0), cursor.getLong(1));
        }
    }

    /** Key parts are stored as text; a missing part is stored as "". */
    private static String key(String part) {
        return part == null ? "" : part;
    }
}
