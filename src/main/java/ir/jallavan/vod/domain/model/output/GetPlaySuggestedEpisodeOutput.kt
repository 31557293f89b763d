package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName

/**
 * The episodes of a series, in order.
 */
class GetPlaySuggestedEpisodeOutput(
    @SerializedName("episodes")
    val episodes: ArrayList<VodMediaEntity>?,
)
