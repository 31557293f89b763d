package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName

/**
 * The casts of a media in one role, e.g. the director or the actors.
 */
data class VodRoleCastsEntity(
    @SerializedName("role")
    val role: String?,

    @SerializedName("casts")
    val casts: List<VodCastEntity>?,
)
