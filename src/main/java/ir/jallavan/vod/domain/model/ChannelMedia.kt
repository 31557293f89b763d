/*
 * Pairs one VOD media entity with its duration as a Double, both read by Gson from the media and
 * duration JSON keys.
 */
package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.output.VodMediaEntity

data class ChannelMedia(
    @SerializedName("media")
    val media: VodMediaEntity,
    @SerializedName("duration")
    val duration: Double,
)
