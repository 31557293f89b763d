/*
 * Requests the stories of one target profile. The optional storyIds list is null by default.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName

data class GetStoriesInput(
    @SerializedName("target_profile_id")
    val targetProfileId: String,

    @SerializedName("story_ids")
    val storyIds: ArrayList<String>? = null
)
