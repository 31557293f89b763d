/*
 * Points to a hashtag post by post id and profile id.
 */
package ir.jallavan.ai.model;

public class HashtagContent {
    public String post_id;
    public String post_profile_id;
}
