/*
 * Lists who may reply to a story, and Gson maps Nobody to "NoBody".
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

enum class StoryReplyStatusEnum {
    @SerializedName("Following")
    Following,

    @SerializedName("All")
    All,

    @SerializedName("NoBody")
    Nobody
}
