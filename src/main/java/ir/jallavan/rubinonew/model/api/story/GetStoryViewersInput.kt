/*
 * Requests one page of a story's viewers, starting from a nullable cursor.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName

data class GetStoryViewersInput(
    @SerializedName("story_id")
    val storyId: String,

    @SerializedName("start_id")
    val startId: String?
)
