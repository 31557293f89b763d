package ir.jallavan.vod.domain.model.input

import com.google.gson.annotations.SerializedName

/**
 * Asks how to play a media; type says which video of it (the main video).
 */
data class GetPlayInfoInput(
    @SerializedName("media_id")
    val media_id: String?,

    @SerializedName("type")
    val type: TypeEnum?,

    @SerializedName("track_id")
    val track_id: String?,
) {
    enum class TypeEnum {
        Main,
    }
}
