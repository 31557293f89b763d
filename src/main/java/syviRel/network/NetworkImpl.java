/*
 * Supplies the core's Network base with three steps: building the request JSON, sending it, and
 * reading the reply text. Requests are posted as JSON through the account's ApiRequestMessangerRx
 * on an IO thread. Replies whose status is not OK become exceptions. Otherwise the result object
 * is rewrapped as {"data": …}.
 */
package syviRel.network;

import org.json.JSONObject;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import ir.aaap.messengercore.network.Network;
import okhttp3.ResponseBody;
import retrofit2.Response;
import syviRel.model.MessangerInput2;
import syviRel.model.MessangerOutput2;

/**
 * The messenger-API Network of one account: requests are posted as the V5 envelope of
 * {@link MessangerInput2}, replies are read by {@link MessangerOutput2} (an encrypted "data_enc"
 * is decrypted with the call's auth).
 */
public class NetworkImpl extends Network {

    protected final int currentAccount;
    protected final ApiRequestMessangerRx apiRequestMessangerRx;

    public NetworkImpl(int currentAccount, ApiRequestMessangerRx apiRequestMessangerRx, FileRequestMessangerRx fileRequestMessangerRx) {
        this.currentAccount = currentAccount;
        this.apiRequestMessangerRx = apiRequestMessangerRx;
    }

    @Override
    protected JSONObject getJsonInput(boolean useDecryptException, boolean isHeliumMessage, String auth, String method, JSONObject userInput) {
        // The encryption and helium flags do not change anything here: every request is the V5
        // envelope with readable data.
        return new MessangerInput2(auth, currentAccount).getJsonObjectV5Undecrypted(method, userInput);
    }

    @Override
    protected Observable<Response<ResponseBody>> getSendObservable(boolean isHeliumMessage, boolean useDecrypt, String api, String method, JSONObject jsonInput) throws IOException {
        // A null or empty url fails before any network call, and the IOException names the method.
        if (api == null || api.isEmpty()) {
            throw new IOException("No server url set for " + method);
        }
        // subscribeOn(Schedulers.io()) runs the HTTP call off the subscribing thread.
        return apiRequestMessangerRx.send(api, jsonInput.toString()).subscribeOn(Schedulers.io());
    }

    @Override
    protected String readResult(String auth, String responseText) throws Exception {
        // A null dataField means the result is read from "data"; the auth lets an encrypted
        // "data_enc" be decrypted instead.
        MessangerOutput2 output = MessangerOutput2.getFromJson(new JSONObject(responseText), auth, null);
        // Any status other than OK throws, including an unknown status, which reads as
        // ERROR_GENERIC.
        if (output.status != MessangerOutput2.EnumStatus.OK) {
            throw new Exception("status: " + output.status + " status_det: " + output.status_det);
        }
        JSONObject result = new JSONObject();
        // A reply with no data still yields {"data":{}}, so callers always get a data object.
        result.put("data", output.data != null ? output.data : new JSONObject());
        return result.toString();
    }
}
