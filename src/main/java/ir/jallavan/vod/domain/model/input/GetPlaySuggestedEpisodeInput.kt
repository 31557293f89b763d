/*
 * Built by VodRepository.getPlaySuggestedEpisode from a series id, to ask for its episodes.
 */
package ir.jallavan.vod.domain.model.input

import com.google.gson.annotations.SerializedName

data class GetPlaySuggestedEpisodeInput(
    @SerializedName("series_id")
    val series_id: String,
)
