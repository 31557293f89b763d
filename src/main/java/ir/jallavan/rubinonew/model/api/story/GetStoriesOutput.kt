/*
 * Stories returned for a profile; the list is null by default.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName
import ir.jallavan.rubinonew.model.StoryObject

data class GetStoriesOutput(
    @SerializedName("stories")
    val stories: List<StoryObject>? = null
)
