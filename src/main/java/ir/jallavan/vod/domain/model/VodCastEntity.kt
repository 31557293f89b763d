/*
 * One cast of a media, as listed under a role in VodRoleCastsEntity.
 */
package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName

data class VodCastEntity(
    @SerializedName("cast_id")
    val castId: String?,

    @SerializedName("cast_name")
    val castName: String?,
)
