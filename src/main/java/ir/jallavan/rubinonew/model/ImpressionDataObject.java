/*
 * Holds one impression record that points at either a profile or a post, together with a track id.
 * Each constructor fixes the type, and getID reads the id field that matches that type.
 */
package ir.jallavan.rubinonew.model;

import ir.jallavan.rubinonew.model.api.PostIDObject;

public class ImpressionDataObject {
    public TypeEnum type;
    //Use In Post Type
    public PostIDObject post_data_id;
    public String track_id;

    //Use In Profile Type
    public String profile_id;

    public enum TypeEnum {
        Post,
        Profile;
    }


    public ImpressionDataObject(String profile_id, String track_id) {
        this.profile_id = profile_id;
        this.track_id = track_id;
        type = TypeEnum.Profile;
    }

    public ImpressionDataObject(PostIDObject post_data_id, String track_id) {
        this.post_data_id = post_data_id;
        this.track_id = track_id;
        type = TypeEnum.Post;
    }

    /**
     * Returns profile_id for Profile and the post id for Post. It returns null when the post
     * reference is null or when type is null, which can happen because the field is public.
     */
    public String getID() {
        if (type == TypeEnum.Profile) {
           return profile_id;
        } else if (type == TypeEnum.Post) {
            if (post_data_id != null) {
                return post_data_id.getPost_id();
            }
        }
        return null;
    }
}
