/*
 * Models one chat message: ids, sender kind, text, and typed content references per kind.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class AiMessage {
    public String message_id;
    public String session_id;
    public String sender_id;
    public SenderType sender_type;
    public String text_content;
    public ArrayList<Reference> references;
    public ArrayList<MediaContent> media_content;
    public ArrayList<ChannelContent> channel_content;
    public ArrayList<ProfileContent> profile_content;
    public ContactContent chat_contact_content;
    public ContactContent call_contact_content;
    public ImageContent image_content;
    public ArrayList<HashtagContent> hashtag_content;
    /**
     * Held as int here, while SessionObject and DownloadImageOutput keep created_at as long.
     */
    public int created_at;
    public String type;

    /**
     * Sender side of the message: either the user or the assistant.
     */
    public enum SenderType {
        User,
        Assistant
    }
}
