package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName

/**
 * Where the video streams from (an MP4 file or an HLS playlist).
 */
data class PlayDataObject(
    @SerializedName("url")
    val url: String?,
)
