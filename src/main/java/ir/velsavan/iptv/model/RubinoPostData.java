package ir.velsavan.iptv.model;

/**
 * The post a chat message shares: the post and the profile that owns it.
 */
public class RubinoPostData {

    public String post_id;
    public String post_profile_id;
}
