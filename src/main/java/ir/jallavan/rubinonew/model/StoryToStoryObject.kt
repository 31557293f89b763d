/*
 * Refers to another story by its id, creator id and profile id, each null by default.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class StoryToStoryObject(
    @SerializedName("story_id") val storyId: String? = null,
    @SerializedName("story_creator_id") val storyCreatorId: String? = null,
    @SerializedName("story_profile_id") val storyProfileId: String? = null
)
