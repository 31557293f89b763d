package ir.jallavan.ai.model;

/**
 * Request body for sending a message; both booleans are false unless set.
 */
public class AiSendMessageInput {
    public String session_id;
    public String message;
    public boolean generate_image;
    public Location location;
    public boolean is_support;
}
