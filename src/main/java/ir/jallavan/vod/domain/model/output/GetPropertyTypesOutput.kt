package ir.jallavan.vod.domain.model.output

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The filter properties the server offers (genres, countries, ...), kept as sent.
 */
class GetPropertyTypesOutput(
    @SerializedName("property_types")
    val propertyTypes: ArrayList<JsonElement>?,
)
