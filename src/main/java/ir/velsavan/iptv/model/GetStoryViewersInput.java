package ir.velsavan.iptv.model;

/**
 * Asks for a page of the viewers of a story: the profile acting, the story, where the page starts
 * (null for the first) and how many viewers at most.
 */
public class GetStoryViewersInput {

    public String profile_id;
    public String story_id;
    public String start_id;
    public int limit;

    public GetStoryViewersInput(String profile_id, String story_id, String start_id, int limit) {
        this.profile_id = profile_id;
        this.story_id = story_id;
        this.start_id = start_id;
        this.limit = limit;
    }
}
