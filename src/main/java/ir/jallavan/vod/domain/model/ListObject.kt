package ir.jallavan.vod.domain.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One row of a listing page: its items come from getListItems with list_id. Width and height are
 * in units of 100 dp (channel and link cells). state holds the row's scroll position on the
 * client and is never sent.
 */
data class ListObject(
    @SerializedName("list_id")
    val list_id: String,

    @SerializedName("title")
    val title: String?,

    @SerializedName("description")
    val description: String?,

    @SerializedName("type")
    val type: ListObjectType?,

    @SerializedName("width")
    val listObjectWidth: Int = 0,

    @SerializedName("height")
    val listObjectHeight: Int = 0,

    @SerializedName("hide_title")
    val hideTitle: Boolean = false,

    @SerializedName("show_type")
    val showType: ShowTypeEnum?,

    @SerializedName("is_channel")
    val isChannel: Boolean = false,

    @Transient
    var state: Parcelable? = null,
) {
    enum class ListObjectType {
        Media,
        Cast,
        LinkItem,
    }

    enum class ShowTypeEnum {
        List,
        Grid,
    }
}
