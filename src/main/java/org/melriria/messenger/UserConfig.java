/*
 * Holds the signed-in user of each account slot and reads it once from a preferences file named
 * per account. Reads go through loadConfig, which fills currentUser and clientUserId from the
 * stored Gson JSON the first time the application context is available. setCurrentUser changes
 * them only in memory, and saveConfig writes them back. Access to these fields is guarded by sync.
 */
package org.melriria.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.melriria.tgnet.TLRPC;

import ir.velsavan.iptv.helper.AppPreferences;

/** The signed-in user of each account slot, kept in the account's own preferences. */
public class UserConfig {

    /**
     * Slots are numbered 0 to 2, and every per-account array in these classes has this size.
     */
    public static final int MAX_ACCOUNT_COUNT = 3;

    public static int selectedAccount = 0;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public int clientUserId;
    private TLRPC.User currentUser;
    private boolean configLoaded;
    private final Object sync = new Object();

    public static UserConfig getInstance(int num) {
        UserConfig localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (UserConfig.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new UserConfig(num);
                }
            }
        }
        return localInstance;
    }

    public UserConfig(int account) {
        currentAccount = account;
        loadConfig();
    }

    /** "" for the first account and the account number for the others, to keep their stored files apart. */
    public static String getAcountAppendString(int account) {
        // For example, account 0 gives "" and account 2 gives "2", so their files are userconfig
        // and userconfig2.
        return account == 0 ? "" : String.valueOf(account);
    }

    /** An account slot is in use when its stored settings hold an auth. */
    public static boolean isValidAccount(int num) {
        if (num < 0 || num >= MAX_ACCOUNT_COUNT || ApplicationLoader.applicationContext == null) {
            return false;
        }
        String auth = AppPreferences.getInstance(num).getAuth();
        return auth != null && !auth.isEmpty();
    }

    private SharedPreferences getPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + getAcountAppendString(currentAccount), Context.MODE_PRIVATE);
    }

    private void loadConfig() {
        synchronized (sync) {
            // Without an application context it returns without marking the config loaded, so a
            // later call tries again and isConfigLoaded reports false until then.
            if (configLoaded || ApplicationLoader.applicationContext == null) {
                return;
            }
            SharedPreferences preferences = getPreferences();
            String user = preferences.getString("user", null);
            if (user != null) {
                currentUser = ApplicationLoader.getGson().fromJson(user, TLRPC.User.class);
                // If the JSON parses to null, the id falls back to 0.
                clientUserId = currentUser != null ? currentUser.id : 0;
            }
            configLoaded = true;
        }
    }

    public boolean isConfigLoaded() {
        loadConfig();
        return configLoaded;
    }

    public void saveConfig(boolean withFile) {
        synchronized (sync) {
            SharedPreferences.Editor editor = getPreferences().edit();
            if (currentUser != null) {
                editor.putString("user", ApplicationLoader.getGson().toJson(currentUser));
            } else {
                editor.remove("user");
            }
            if (withFile) {
                // commit writes to disk before returning, while apply writes in the background.
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }

    public TLRPC.User getCurrentUser() {
        loadConfig();
        synchronized (sync) {
            return currentUser;
        }
    }

    public void setCurrentUser(TLRPC.User user) {
        synchronized (sync) {
            // Changes only memory; saveConfig must follow to keep the user across restarts.
            currentUser = user;
            clientUserId = user != null ? user.id : 0;
        }
    }

    public int getClientUserId() {
        loadConfig();
        synchronized (sync) {
            return clientUserId;
        }
    }
}
