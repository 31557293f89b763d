package ir.aaap.messengercore.model;

/**
 * The account's chats as the messenger API lists them (newest first), their full info, and the
 * guid of the account's own user.
 */
public class GetChatsOutput {

    public ChatAbsObject[] abs_objects;
    public ObjectInfo[] object_infos;
    public String user_guid;
}
