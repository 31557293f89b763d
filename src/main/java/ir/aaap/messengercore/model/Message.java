package ir.aaap.messengercore.model;

/**
 * One message of a chat as the messenger API returns it.
 */
public class Message {

    public long message_id;
    public String text;
}
