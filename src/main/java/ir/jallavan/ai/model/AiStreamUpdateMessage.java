package ir.jallavan.ai.model;

import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Update details of a message in progress.
 */
public class AiStreamUpdateMessage {
    /**
     * The parameter to update:
     * 
     * text_content: The text content of the message.
     * 
     */
    public ParameterName parameter_name;

    /**
     * The type of update to the parameter:
     * 
     * set: Completely replace the parameter value with the new value.
     * append: Append the new value to the existing parameter value.
     * 
     */
    public Type type;

    /**
     * The value to set for the parameter.
     * Applicable only if type is 'set'.
     * 
     */
    public JsonElement set_value;

    /**
     * The value to append to the existing parameter.
     * Applicable only if type is 'append'.
     * 
     */
    public String append_value;

    /**
     * Constant names are lowercase to match the documented values 'set' and 'append'.
     */
    public enum Type {
        set,
        append
    }

    /**
     * Each name equals an AiMessage field name, so an update names the message field it targets.
     */
    public enum ParameterName {
        text_content,
        references,
        media_content,
        channel_content,
        profile_content,
        chat_contact_content,
        call_contact_content,
        image_content,
        hashtag_content
    }

    /**
     * Typed holders for the non-text parameters, while set_value stays untyped JSON; all are null
     * unless filled.
     */
    public ArrayList<MediaContent> mediaContents;
    public ArrayList<ChannelContent> channelContents;
    public ArrayList<ProfileContent> profileContents;
    public ArrayList<Reference> references;
    public ContactContent contactContents, callContent;
    public ImageContent imageContent;
    public ArrayList<HashtagContent> hashtagContent;

}
