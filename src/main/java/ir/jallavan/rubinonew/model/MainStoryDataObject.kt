/*
 * Refers to a story by its story_id and story_profile_id, both nullable.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class MainStoryDataObject(
    @SerializedName("story_id")
    val storyId: String? = null,
    @SerializedName("story_profile_id")
    val storyProfileId: String? = null
)
