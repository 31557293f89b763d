package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.ListObject

/**
 * The rows of a listing page.
 */
class GetListingOutput(
    @SerializedName("lists")
    val lists: ArrayList<ListObject>?,
)
