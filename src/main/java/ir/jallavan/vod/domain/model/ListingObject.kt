package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName

/**
 * A page of the video part (the home page or another listing): its rows come from getListing
 * with listing_id.
 */
data class ListingObject(
    @SerializedName("listing_id")
    val listing_id: String?,

    @SerializedName("id_name")
    val id_name: String?,

    @SerializedName("title")
    val title: String?,
)
