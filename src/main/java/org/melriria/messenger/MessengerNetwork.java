/*
 * Sends one API call per request for an account. Each send points the shared network object at the
 * current data-center url and uses the account's stored auth. The reply or error is handed to the
 * caller's listener on the main thread.
 */
package org.melriria.messenger;

import org.json.JSONObject;

import ir.aaap.messengercore.network.Network;
import ir.aaap.messengercore.network.RetryObject;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.messanger.DataCenterManager;
import syviRel.network.ApiRequestMessangerRx;
import syviRel.network.FileRequestMessangerRx;
import syviRel.network.NetworkImpl;

/** Calls a messenger API method for an account, with the account's auth, at the data-center's url. */
class MessengerNetwork {

    private static final MessengerNetwork[] Instance = new MessengerNetwork[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final NetworkImpl network;

    /**
     * Synchronized lazy creation of one instance per account slot; the account must lie in 0 to
     * MAX_ACCOUNT_COUNT - 1.
     */
    static synchronized MessengerNetwork getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new MessengerNetwork(account);
        }
        return Instance[account];
    }

    private MessengerNetwork(int account) {
        currentAccount = account;
        network = new NetworkImpl(account, ApiRequestMessangerRx.getInstance(account), FileRequestMessangerRx.getInstance(account));
    }

    /** Sends the call; the listener gets the reply's "data" object (or the error) on the main thread. */
    int send(String method, JSONObject input, Network.ResponseListener listener) {
        // The url and auth are read again on every call rather than at construction, so a changed
        // data center or a new sign-in applies to the next request.
        network.init(DataCenterManager.getInstance().getApiUrl());
        String auth = AppPreferences.getInstance(currentAccount).getAuth();
        return network.sendV5OrV6(auth, method, input, RetryObject.getDefaultRetry(), new Network.ResponseListener() {
            @Override
            public void onResponse(String result) {
                AndroidUtilities.runOnUIThread(() -> listener.onResponse(result));
            }

            @Override
            public void onError(Exception error) {
                AndroidUtilities.runOnUIThread(() -> listener.onError(error));
            }
        });
    }
}
