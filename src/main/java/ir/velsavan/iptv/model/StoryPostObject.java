package ir.velsavan.iptv.model;

/**
 * A post shared into a story.
 */
public class StoryPostObject {

    public String post_id;
    public String post_profile_id;
    public String post_creator_id;
    public String track_id;
}
