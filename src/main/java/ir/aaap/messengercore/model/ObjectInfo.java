package ir.aaap.messengercore.model;

/**
 * Full information of a chat: exactly one of userInfo / channelInfo is set, by the chat's type.
 */
public class ObjectInfo {

    public UserInfo userInfo;
    public ChannelInfo channelInfo;

    public static class UserInfo {
        public String user_guid;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
    }

    public static class ChannelInfo {
        public String channel_guid;
        public String title;
        public String username;
        public int count_members;
        public boolean is_member;
    }
}
