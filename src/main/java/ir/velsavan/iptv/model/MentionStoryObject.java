package ir.velsavan.iptv.model;

/**
 * An @mention widget of a story: the mentioned profile.
 */
public class MentionStoryObject {

    public String username;
    public String profile_id;
    public String name;
    public String full_thumbnail_url;

    public MentionStoryObject(String username) {
        this.username = username;
    }
}
