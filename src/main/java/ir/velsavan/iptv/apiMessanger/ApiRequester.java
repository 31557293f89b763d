package ir.velsavan.iptv.apiMessanger;

import android.content.Context;
import android.content.SharedPreferences;

import org.melriria.messenger.ApplicationLoader;

import io.reactivex.disposables.Disposable;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.MessangerOutput;

/**
 * Registers the device's push token with the messenger API for one account (0..2). The last
 * token given is kept, so a later call without a token registers it again.
 */
public class ApiRequester {

    private static final ApiRequester[] instances = new ApiRequester[3];
    private static final String PREFERENCES_NAME = "push_token";

    private final int currentAccount;

    public static synchronized ApiRequester getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ApiRequester(account);
        }
        return instances[account];
    }

    private ApiRequester(int account) {
        currentAccount = account;
    }

    /** The input of registerPushToken. */
    static class RegisterPushTokenInput {
        String token;
        String token_type = "Firebase";

        RegisterPushTokenInput(String token) {
            this.token = token;
        }
    }

    /**
     * Sends token (or, when null, the token kept from an earlier call) as the account's push
     * token. Without force a token already registered for the account is not sent again.
     * Returns the running call, or null when nothing is sent.
     */
    public Disposable registerPushToken(boolean force, String token) {
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String tokenKey = "token" + currentAccount;
        String registeredKey = "registered" + currentAccount;
        if (token != null) {
            preferences.edit().putString(tokenKey, token).apply();
        }
        String pushToken = preferences.getString(tokenKey, null);
        if (pushToken == null || (!force && pushToken.equals(preferences.getString(registeredKey, null)))) {
            return null;
        }
        return ApiRequestMessangerRx.getInstance(currentAccount)
                .<Object>request("registerPushToken", new RegisterPushTokenInput(pushToken), new com.google.gson.reflect.TypeToken<ir.velsavan.iptv.model.DataOutputV5<Object>>() {
                })
                .subscribe(output -> {
                    if (output.status == MessangerOutput.EnumStatus.OK) {
                        preferences.edit().putString(registeredKey, pushToken).apply();
                    } else {
                        MyLog.e("ApiRequester", "registerPushToken: " + output.status + " " + output.status_det);
                    }
                }, error -> MyLog.e("ApiRequester", "registerPushToken failed: " + error));
    }
}
