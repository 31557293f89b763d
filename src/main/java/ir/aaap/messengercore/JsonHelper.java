package ir.aaap.messengercore;

import com.google.gson.Gson;

/**
 * Turns request objects into JSON text and reply text back into objects (Gson defaults: null
 * fields left out, enums by constant name).
 */
public class JsonHelper {

    private final Gson gson;

    public JsonHelper() {
        this(new Gson());
    }

    public JsonHelper(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
