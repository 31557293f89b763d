/*
 * Wraps one media id, set by the constructor, for media references.
 */
package ir.jallavan.ai.model;

public class MediaContent {
    public String media_id;

    public MediaContent(String media_id) {
        this.media_id = media_id;
    }
}
