package ir.velsavan.iptv.model;

import java.util.ArrayList;

/**
 * Output of the hashtag search: the matching hashtags.
 */
public class InstaGetHashTagsOutput {

    public ArrayList<InstaHashTagObject> hash_tags = new ArrayList<>();
}
