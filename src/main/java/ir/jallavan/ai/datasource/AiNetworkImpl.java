/*
 * Adapts NetworkImpl for the AI service: requests are wrapped in an unencrypted V5 envelope, and
 * each send observable delivers its results on the Android main thread.
 */
package ir.jallavan.ai.datasource;

import syviRel.model.MessangerInput2;
import syviRel.network.ApiRequestMessangerRx;
import syviRel.network.FileRequestMessangerRx;
import syviRel.network.NetworkImpl;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import ir.aaap.messengercore.network.Network;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

public class AiNetworkImpl extends NetworkImpl {

    public AiNetworkImpl(int currentAccount, ApiRequestMessangerRx apiRequestMessangerRx, FileRequestMessangerRx fileRequestMessangerRx) {
        super(currentAccount, apiRequestMessangerRx, fileRequestMessangerRx);
    }

    @Override
    protected JSONObject getJsonInput(boolean useDecryptException, boolean isHeliumMessage, String auth, String method, JSONObject userInput) {
        // Ignores both flags, so every request from this class uses the same unencrypted envelope
        // built from auth, account, method and data.
        return new MessangerInput2(auth, currentAccount).getJsonObjectV5Undecrypted(method, userInput);
    }

    @Override
    public void setNetworkErrorListener(Network.NetworkErrorListener networkErrorListener) {
        // Only stores the listener in the inherited field.
        this.networkErrorListener = networkErrorListener;
    }

    @Override
    protected Observable<Response<ResponseBody>> getSendObservable(boolean isHeliumMessage, boolean useDecrypt, String api, String method, JSONObject jsonInput) throws IOException {
        // Keeps the parent's request and adds only observeOn, so subscribers run on the main
        // thread.
        return super.getSendObservable(isHeliumMessage, useDecrypt, api, method, jsonInput).observeOn(AndroidSchedulers.mainThread());
    }


}
