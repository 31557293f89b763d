package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName

/**
 * The media offered next (e.g. the next episode), shown from show_time (seconds) on.
 */
data class PlaySuggestionObject(
    @SerializedName("media")
    val media: VodMediaEntity?,

    @SerializedName("show_time")
    val show_time: Int?,
)
