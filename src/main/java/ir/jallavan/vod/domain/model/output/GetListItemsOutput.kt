package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.LinkItem
import ir.jallavan.vod.domain.model.VodCastEntity

/**
 * One page of a row's items: medias, casts or link items by the row's type. next_start_id asks
 * for the following page while has_continue is true.
 */
class GetListItemsOutput(
    @SerializedName("medias")
    var medias: ArrayList<VodMediaEntity>? = null,

    @SerializedName("casts")
    var casts: ArrayList<VodCastEntity>? = null,

    @SerializedName("link_items")
    var linkItems: ArrayList<LinkItem>? = null,

    @SerializedName("has_continue")
    var hasContinue: Boolean = false,

    @SerializedName("next_start_id")
    var nextStartId: String? = null,
)
