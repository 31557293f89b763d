package ir.velsavan.iptv.model;

import ir.aaap.messengercore.model.ChatType;

/**
 * The story a chat message shares or replies to: the story and its profile, the kind of chat it
 * goes to, and the reply text.
 */
public class RubinoStoryData {

    /** A story sent as it is (Direct) or answered with a text (Reply). */
    public enum Type {
        Direct,
        Reply
    }

    public String story_id;
    public String story_profile_id;
    public StoryObject storyObject;
    public RubinoProfileObject profileObject;
    public ChatType toType;
    public Type type;
    public String reply_text;
}
