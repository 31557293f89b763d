package ir.jallavan.vod.domain.model.input

import com.google.gson.annotations.SerializedName

/**
 * Tells the server what the user did with a media.
 */
data class ActionOnMediaInput(
    @SerializedName("media_id")
    val media_id: String?,

    @SerializedName("action")
    val action: Action,
) {
    enum class Action {
        Liked,
        Disliked,
        UndoLikeOrDislike,
        AddWishList,
        RemoveWishList,
        Follow,
        UnFollow,
    }
}
