/*
 * Request body naming the single story to delete by its id.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName

data class DeleteStoryInput(
    @SerializedName("story_id")
    val storyId: String
)
