/*
 * Parses an AiStreamUpdateMessage from JSON in two passes. The first pass builds the message from
 * its plain fields. For messages of type set, the second pass parses the raw set_value into one
 * typed field, chosen by parameter_name. The value is read as either a list or a single object,
 * depending on that parameter.
 */
package ir.jallavan.ai.utils;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import ir.jallavan.ai.model.AiStreamUpdateMessage;
import ir.jallavan.ai.model.ChannelContent;
import ir.jallavan.ai.model.ContactContent;
import ir.jallavan.ai.model.HashtagContent;
import ir.jallavan.ai.model.ImageContent;
import ir.jallavan.ai.model.MediaContent;
import ir.jallavan.ai.model.ProfileContent;
import ir.jallavan.ai.model.Reference;

import java.io.IOException;
import java.util.ArrayList;

public class AiUpdateMessageAdapter extends TypeAdapter<AiStreamUpdateMessage> {

    /**
     * A private Gson with no adapters registered on it, so the nested parses below do not go
     * through whatever Gson instance this adapter is registered with.
     */
    private final Gson gson = new Gson();

    @Override
    public void write(JsonWriter out, AiStreamUpdateMessage value) throws IOException {

    }

    @Override
    public AiStreamUpdateMessage read(JsonReader in) throws IOException {
        // The first pass consumes the whole object from the stream, so set_value is already
        // available when the second parse below runs.
        AiStreamUpdateMessage message = gson.fromJson(in, AiStreamUpdateMessage.class);
        // Only set updates are parsed further. Other types, and parameter names with no branch
        // here, are returned as the first pass built them.
        if (message.type == AiStreamUpdateMessage.Type.set) {
            if (message.parameter_name == AiStreamUpdateMessage.ParameterName.references) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Reference objects inside the list rather than untyped maps.
                message.references = gson.fromJson(message.set_value, new TypeToken<ArrayList<Reference>>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.media_content) {
                message.mediaContents = gson.fromJson(message.set_value, new TypeToken<ArrayList<MediaContent>>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.channel_content) {
                message.channelContents = gson.fromJson(message.set_value, new TypeToken<ArrayList<ChannelContent>>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.profile_content) {
                message.profileContents = gson.fromJson(message.set_value, new TypeToken<ArrayList<ProfileContent>>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.chat_contact_content) {
                // Chat and call contacts both parse set_value as a single ContactContent object,
                // not a list, and store it in separate fields.
                message.contactContents = gson.fromJson(message.set_value, new TypeToken<ContactContent>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.call_contact_content) {
                message.callContent = gson.fromJson(message.set_value, new TypeToken<ContactContent>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.image_content) {
                message.imageContent = gson.fromJson(message.set_value, new TypeToken<ImageContent>() {
                }.getType());
            } else if (message.parameter_name == AiStreamUpdateMessage.ParameterName.hashtag_content) {
                // Hashtags arrive as a list, unlike the single image object above.
                message.hashtagContent = gson.fromJson(message.set_value, new TypeToken<ArrayList<HashtagContent>>() {
                }.getType());
            }
        }
        return message;

    }
}
