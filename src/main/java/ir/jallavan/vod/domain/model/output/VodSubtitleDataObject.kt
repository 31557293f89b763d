package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName

/**
 * A WebVTT subtitle file of the video in one language.
 */
data class VodSubtitleDataObject(
    @SerializedName("url")
    val url: String?,

    @SerializedName("language")
    val language: String?,

    @SerializedName("title")
    val title: String?,
)
