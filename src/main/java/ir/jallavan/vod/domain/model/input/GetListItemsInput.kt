package ir.jallavan.vod.domain.model.input

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.ListObject

/**
 * Asks for a page of a row's items: start_id is the next_start_id of the page before (null for
 * the first page).
 */
data class GetListItemsInput(
    @SerializedName("list_id")
    val list_id: String?,

    @SerializedName("type")
    val type: ListObject.ListObjectType?,

    @SerializedName("start_id")
    val start_id: String?,

    @SerializedName("is_channel")
    val is_channel: Boolean,
)
