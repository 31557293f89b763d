/*
 * Request body naming the stories to mark as viewed; a set keeps each story id once.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName

data class AddViewStoryInput(
    @SerializedName("story_ids")
    val storyIds: Set<String>,

    @SerializedName("story_profile_id")
    val storyProfileId: String
)
