package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName

/**
 * A text the player shows over the video from start_time to end_time (seconds).
 */
data class VodPlayMessageObject(
    @SerializedName("text")
    val text: String?,

    @SerializedName("start_time")
    val start_time: Int,

    @SerializedName("end_time")
    val end_time: Int,
)
