package json;

import com.google.gson.JsonElement;

/**
 * A JSON value of any type (text, number, flag, object, list), kept as it was received.
 */
public class TypedValue {

    public final JsonElement value;

    public TypedValue(JsonElement value) {
        this.value = value;
    }
}
