/*
 * Request for the story feed; its paging cursor defaults to null when none is given.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName

data class GetFeedStoriesInput(
    @SerializedName("start_id")
    val startId: String? = null
)
