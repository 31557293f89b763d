package ir.velsavan.iptv.model;

import android.text.TextUtils;

import org.melriria.messenger.ApplicationLoader;

import syviRel.model.MessangerInput2;
import syviRel.network.EncryptionHelper;

/**
 * A messenger API request: method and data are set by the caller, then makeDataV5() turns them
 * into the V5 envelope {"api_version":"5","auth":…,"data_enc":…}. data_enc is the encrypted JSON
 * of {"method","input","client","is_background"}; without an auth that object is sent readable as
 * "data".
 */
public class MessengerInput {

    public String api_version = "5";
    public String auth;
    public String method;
    public Object data;
    public String data_enc;

    public MessengerInput(String auth) {
        this.auth = auth;
    }

    /** Builds the V5 payload from method and data; a second call changes nothing. */
    public void makeDataV5() {
        if (data_enc != null || data instanceof DataV5) {
            return;
        }
        DataV5 payload = new DataV5();
        payload.method = method;
        payload.input = data;
        payload.is_background = ApplicationLoader.mainInterfacePaused;
        method = null;
        if (!TextUtils.isEmpty(auth)) {
            data_enc = EncryptionHelper.encryptAuth(ApplicationLoader.getGson().toJson(payload), auth);
            data = null;
        } else {
            data = payload;
        }
    }

    /** The part of a V5 request that is encrypted. */
    public static class DataV5 {
        public String method;
        public Object input;
        public MessangerInput2.ClientInfo client = new MessangerInput2.ClientInfo();
        public boolean is_background;
    }
}
