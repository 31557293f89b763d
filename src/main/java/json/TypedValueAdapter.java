/*
 * A Gson adapter that keeps any incoming element unchanged inside a TypedValue and writes the same
 * element back out, so the value survives a round trip whatever its JSON kind.
 */
package json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads and writes {@link TypedValue}s as their plain JSON value.
 */
public class TypedValueAdapter implements JsonSerializer<TypedValue>, JsonDeserializer<TypedValue> {

    @Override
    public TypedValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // No kind check is made, so objects, arrays and primitives are all accepted as they are.
        return new TypedValue(json);
    }

    @Override
    public JsonElement serialize(TypedValue src, Type typeOfSrc, JsonSerializationContext context) {
        // A null element becomes JsonNull, so Gson is never handed a Java null from this
        // serializer.
        return src.value != null ? src.value : JsonNull.INSTANCE;
    }
}
