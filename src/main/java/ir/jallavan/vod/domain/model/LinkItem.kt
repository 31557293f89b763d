package ir.jallavan.vod.domain.model

import com.google.gson.annotations.SerializedName

/**
 * A link in the video part, e.g. a menu entry or a cell of a link row. A link of type Listing
 * opens its listing's page.
 */
data class LinkItem(
    @SerializedName("type")
    val type: LinkItemType?,

    @SerializedName("listing")
    val listing: ListingObject?,
) {
    enum class LinkItemType {
        Listing,
    }
}
