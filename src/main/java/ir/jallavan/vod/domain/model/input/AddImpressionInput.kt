/*
 * Wraps a list of impression objects under the single impression_data_list JSON key.
 */
package ir.jallavan.vod.domain.model.input

import com.google.gson.annotations.SerializedName
import ir.velsavan.iptv.model.VodImpressionObject

data class AddImpressionInput(

    @SerializedName("impression_data_list")
    val impressionList: List<VodImpressionObject>,
)
