/*
 * Gson fills these fields from the post_id, post_creator_id, post_profile_id and track_id keys;
 * toLegacy copies them one to one into a new StoryPostObject.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

import ir.velsavan.iptv.model.StoryPostObject

class PostToStoryObject(

    @SerializedName("post_id")
    val postId: String? = null,

    @SerializedName("post_creator_id")
    val postCreatorId: String? = null,

    @SerializedName("post_profile_id")
    val postProfileId: String? = null,

    @SerializedName("track_id")
    val trackId: String? = null,
) {

    /**
     * Each call builds a fresh StoryPostObject, and null fields are assigned as null.
     */
    fun toLegacy(): StoryPostObject {
        val storyPost = StoryPostObject()
        storyPost.post_id = postId
        storyPost.post_profile_id = postProfileId
        storyPost.post_creator_id = postCreatorId
        storyPost.track_id = trackId
        return storyPost
    }


}
