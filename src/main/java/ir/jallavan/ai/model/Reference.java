/*
 * Points to a channel message by its id string and channel GUID.
 */
package ir.jallavan.ai.model;

public class Reference {
    public String message_id;
    public String channel_guid;
    public ReferenceType type;

    public enum ReferenceType {
        ChannelMessage
    }

    /**
     * Parses message_id as a long; a null or non-numeric value such as "abc" throws inside the try
     * block and yields 0.
     */
    public long getMessageId() {
        try {
            return Long.parseLong(message_id);
        } catch (Exception ignore) {
            return 0L;
        }
    }
}
