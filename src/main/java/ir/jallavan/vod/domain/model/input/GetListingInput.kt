/*
 * Request body naming the listing page whose rows getListing should return.
 */
package ir.jallavan.vod.domain.model.input

import com.google.gson.annotations.SerializedName

data class GetListingInput(
    @SerializedName("listing_id")
    val listing_id: String?,
)
