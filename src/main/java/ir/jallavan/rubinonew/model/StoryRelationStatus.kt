/*
 * Holds a story's seen and liked flags, both false by default.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

data class StoryRelationStatus(
    @SerializedName("is_seen") val isSeen: Boolean = false,
    @SerializedName("is_liked") val isLiked: Boolean = false
)
