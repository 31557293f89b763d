package ir.velsavan.iptv.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.melriria.messenger.ApplicationLoader;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import syviRel.network.EncryptionHelper;

/**
 * A reply of the messenger-style APIs: the status in clear, the result either readable as data or
 * encrypted as data_enc (the JSON of the result, encrypted with the caller's auth), and optional
 * messages the server asks the app to show.
 */
public class MessangerOutput<T> {

    public enum EnumStatus {
        OK,
        ERROR_ACTION,
        ERROR_GENERIC,
        ERROR_MESSAGE_IGN,
        ERROR_MESSAGE_TRY
    }

    public enum EnumStatusDet {
        OK,
        INVALID_INPUT,
        INVALID_AUTH,
        NOT_REGISTERED,
        USERNAME_NOT_EXIST,
        TOO_REQUESTS
    }

    public EnumStatus status;
    public EnumStatusDet status_det;
    public T data;
    public String data_enc;
    /** How long, in seconds, the reply may be served from the cache. */
    public String cache;
    public ClientShowMessage client_show_message;
    public ClientToastMessage client_toast_message;
    /** The alert to show with an ERROR_MESSAGE_IGN or ERROR_MESSAGE_TRY status. */
    public Link.AlertData message_data;

    /** A link the app opens once per unique_id. */
    public static class ClientShowMessage {
        public String unique_id;
        public Link link;
    }

    /** A short text shown for duration seconds. */
    public static class ClientToastMessage {
        public String message;
        public int duration;
    }

    /**
     * Makes data the typed result: decrypts data_enc with auth, or converts a result that was read
     * without its type (e.g. as a map). token is the type of the DataOutputV5 of the result.
     */
    @SuppressWarnings("unchecked")
    public void makeDataV5(TypeToken token, String auth) {
        Gson gson = ApplicationLoader.getGson();
        JsonObject wrapper = new JsonObject();
        if (!TextUtils.isEmpty(data_enc) && !TextUtils.isEmpty(auth)) {
            wrapper.add("data", JsonParser.parseString(EncryptionHelper.decryptAuth(data_enc, auth)));
            data_enc = null;
        } else if (data != null && !isOfResultType(token, data)) {
            wrapper.add("data", gson.toJsonTree(data));
        } else {
            return;
        }
        DataOutputV5<T> output = gson.fromJson(wrapper, token.getType());
        data = output != null ? output.data : null;
    }

    private static boolean isOfResultType(TypeToken token, Object value) {
        Type type = token.getType();
        if (!(type instanceof ParameterizedType)) {
            return true;
        }
        Type resultType = ((ParameterizedType) type).getActualTypeArguments()[0];
        return TypeToken.get(resultType).getRawType().isInstance(value);
    }
}
