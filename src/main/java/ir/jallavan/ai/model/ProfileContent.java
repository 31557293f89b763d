/*
 * Wraps one profile id, set by the constructor, for profile references.
 */
package ir.jallavan.ai.model;

public class ProfileContent {
    public String profile_id;

    public ProfileContent(String profile_id) {
        this.profile_id = profile_id;
    }
}
