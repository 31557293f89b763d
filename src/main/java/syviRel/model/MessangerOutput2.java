package syviRel.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import syviRel.network.EncryptionHelper;

/**
 * The status part of a messenger-API reply and its result object. A result sent encrypted as
 * "data_enc" is decrypted with the caller's auth.
 */
public class MessangerOutput2 {

    public enum EnumStatus {
        OK,
        ERROR_TRY_AGAIN,
        ERROR_ACTION,
        ERROR_GENERIC,
        ERROR_MESSAGE_IGN,
        ERROR_MESSAGE_TRY
    }

    public enum EnumStatusDet {
        OK,
        SERVER_ERROR,
        INVALID_INPUT,
        INVALID_AUTH,
        NOT_REGISTERED,
        USERNAME_NOT_EXIST,
        TOO_REQUESTS
    }

    public EnumStatus status;
    public EnumStatusDet status_det;
    public JSONObject data;

    /**
     * Reads json. dataField names the member that holds the result ("data" when null); auth,
     * when given, decrypts a "data_enc" member instead. An unknown status reads as ERROR_GENERIC,
     * an unknown detail as null.
     */
    public static MessangerOutput2 getFromJson(JSONObject json, String auth, String dataField) throws JSONException {
        MessangerOutput2 output = new MessangerOutput2();
        output.status = parse(EnumStatus.class, json.optString("status"), EnumStatus.ERROR_GENERIC);
        output.status_det = parse(EnumStatusDet.class, json.optString("status_det"), null);
        String field = dataField != null ? dataField : "data";
        if (json.optJSONObject(field) != null) {
            output.data = json.getJSONObject(field);
        } else if (!TextUtils.isEmpty(auth) && !TextUtils.isEmpty(json.optString("data_enc"))) {
            output.data = new JSONObject(EncryptionHelper.decryptAuth(json.getString("data_enc"), auth));
        }
        return output;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
