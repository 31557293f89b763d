/*
 * Holds a story's comment, close-friend and reply settings, with flags false and reply status null
 * by default.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

data class StorySettings(
    @SerializedName("allow_comment") val allowComment: Boolean = false,
    @SerializedName("show_only_close_friend") val showOnlyCloseFriend: Boolean = false,
    @SerializedName("reply_status") val replyStatus: StoryReplyStatusEnum? = null
)
