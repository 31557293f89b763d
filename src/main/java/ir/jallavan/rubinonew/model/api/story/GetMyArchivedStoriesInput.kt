/*
 * Request for the user's archived stories; unlike the feed request, the start id has no default
 * and must be passed.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName

data class GetMyArchivedStoriesInput(
    @SerializedName("start_id")
    val startId: String?
)
