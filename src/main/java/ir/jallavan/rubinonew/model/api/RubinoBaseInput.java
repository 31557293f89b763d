/*
 * Builds the envelope for an API request. The constructor stores the credentials, and the payload
 * sits in a DataV5 holder. makeDataEnc serializes that holder to JSON with Gson and encrypts it
 * with auth, or with tmp_session when auth is null or empty. After encryption succeeds, data is
 * cleared so the envelope carries only data_enc. Once data_enc is set, later calls do nothing.
 */
package ir.jallavan.rubinonew.model.api;

import syviRel.model.MessangerInput2;
import syviRel.network.EncryptionHelper;

import ir.velsavan.iptv.logger.MyLog;

import org.melriria.messenger.ApplicationLoader;

public class RubinoBaseInput<T> {

    public String api_version = "1";
    public String auth;
    public String profileId;
    public String sign = null;
    public Long cacheTime;
    public DataV5<T> data;

    public String data_enc;
    public String tmp_session;
    public String app_version;
    public String platform;

    public RubinoBaseInput(String auth, String profileId) {
        this.auth = auth;
        this.profileId = profileId;
        setVersionInput();
    }

    public void setVersionInput() {
        api_version = "1";
    }

    public void makeDataEnc() {
        if (data_enc != null) return;
        // Moves profileId into the payload so that it is encrypted along with it. This move
        // happens even when neither key is present and encryption is skipped.
        if (data != null) {
            data.profile_id = profileId;
            profileId = null;
        }

        String auth = null;
        if (this.auth != null && !this.auth.isEmpty()) {
            auth = this.auth;
        } else if (this.tmp_session != null && !this.tmp_session.isEmpty()) {
            auth = this.tmp_session;
        }

        if (auth != null) {
            String json = ApplicationLoader.getGson().toJson(this.data);
            try {
                this.data_enc = EncryptionHelper.encryptAuth(json, auth);
                if (MyLog.isDebugAble)
                    MyLog.e("LogAPIRubino json Input", json);
                this.data = null;
            } catch (Exception e) {
            }
        }
    }

    public static class DataV5<T> {
        public String profile_id;
        public MessangerInput2.ClientInfo client = new MessangerInput2.ClientInfo();
        public String method;
        public T input;

        public boolean is_background;
    }
}
