package ir.aaap.messengercore.model;

/**
 * The short form of a chat as the messenger API returns it: guid, kind, title and the
 * story state of the Rubino profile joined to it.
 */
public class ChatAbsObject {

    public String object_guid;
    public ChatType type;
    public String title;
    public StoryInfo story;

    public static class StoryInfo {
        public String profile_id;
        /** Time of the newest story of the profile, in seconds. */
        public int last_story_time;
    }
}
