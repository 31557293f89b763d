package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName

/**
 * A part of the video that can be skipped (e.g. the intro): between start_time and end_time
 * (seconds) the player offers a button with title that jumps to end_time.
 */
data class VodPlaySkipObject(
    @SerializedName("title")
    val title: String?,

    @SerializedName("start_time")
    val start_time: Int,

    @SerializedName("end_time")
    val end_time: Int,
)
