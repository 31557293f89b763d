package ir.velsavan.iptv.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.melriria.messenger.ApplicationLoader;

/** Stored settings of one account (0..2): its auth, its user and the notification worker's state. */
public class AppPreferences {

    public enum Key {
        auth1,
        myUserGuid,
        accountName,
        getDataCenterOutputObject,
        lastNotificationWorkerDuration,
        lastNotificationWorkerState
    }

    /** The signed-in account as the settings know it. */
    public class Account {

        public String getName() {
            String name = getString(Key.accountName);
            return name != null ? name : "account" + accountIndex;
        }
    }

    private static final AppPreferences[] instances = new AppPreferences[3];

    private final int accountIndex;
    private final SharedPreferences preferences;

    public static synchronized AppPreferences getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new AppPreferences(account);
        }
        return instances[account];
    }

    private AppPreferences(int account) {
        accountIndex = account;
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("appPreferences" + account, Context.MODE_PRIVATE);
    }

    /** The stored value, or null when there is none. */
    public String getString(Key key) {
        return preferences.getString(key.name(), null);
    }

    public String getStringOrDefault(Key key, String defaultValue) {
        return preferences.getString(key.name(), defaultValue);
    }

    public long getLong(Key key, long defaultValue) {
        return preferences.getLong(key.name(), defaultValue);
    }

    public void putString(Key key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }

    public void putLong(Key key, long value) {
        preferences.edit().putLong(key.name(), value).apply();
    }

    /** The session token sent with every request; empty when the account is not signed in. */
    public String getAuth() {
        return getStringOrDefault(Key.auth1, "");
    }

    public String getMyUserGuid() {
        return getString(Key.myUserGuid);
    }

    public Account getAccount() {
        return new Account();
    }
}
