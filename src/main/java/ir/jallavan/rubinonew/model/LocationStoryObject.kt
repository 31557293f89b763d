/*
 * Pairs a location story's place with a ColorObject, both optional and JSON-keyed.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class LocationStoryObject(
    @SerializedName("location")
    val location: RubinoLocationObject? = null,
    @SerializedName("color")
    val color: ColorObject? = null
)
