package ir.velsavan.iptv.model;

/**
 * A #hashtag widget of a story.
 */
public class HashtagStoryObject {

    public String hashtag;

    public HashtagStoryObject(String hashtag) {
        this.hashtag = hashtag;
    }
}
