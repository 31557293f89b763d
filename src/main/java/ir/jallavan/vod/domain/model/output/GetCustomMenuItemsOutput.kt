package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.LinkItem

/**
 * The entries of the video part's top menu.
 */
class GetCustomMenuItemsOutput(
    @SerializedName("link_items")
    val linkItems: ArrayList<LinkItem>?,
)
