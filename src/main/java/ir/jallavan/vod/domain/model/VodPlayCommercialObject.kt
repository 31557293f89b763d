/*
 * Describes one commercial ad entry of play info, read by Gson from snake_case JSON keys; id and
 * processed are the only mutable fields.
 */
package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName
import ir.velsavan.iptv.model.Link

/**
 * Of the JSON-mapped fields, only start_time is non-nullable, so title, skip settings, link, ad
 * URL and thumbnail may all be absent.
 */
data class VodPlayCommercialObject(
    @SerializedName("title")
    val title: String?,

    @SerializedName("can_skip")
    val can_skip: Boolean?,

    @SerializedName("start_time")
    val start_time: Int,

    @SerializedName("skip_time")
    val skip_time: Int?,

    @SerializedName("link")
    val link: Link? = null,

    @SerializedName("video_ads_url")
    val video_ads_url: String?,

    @SerializedName("id")
    var id: String?,

    @SerializedName("thumb_url")
    val thumb_url: String?=null,

    var processed: Boolean = false,
)
