/*
 * One page of the user's archived stories with its paging cursor. hasContinue reads false when the
 * reply omits it.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName
import ir.jallavan.rubinonew.model.StoryObject

data class GetMyArchivedStoriesOutput(
    @SerializedName("stories")
    val stories: ArrayList<StoryObject>?,

    @SerializedName("next_start_id")
    val nextStartId: String?,

    @SerializedName("has_continue")
    val hasContinue: Boolean = false
)
