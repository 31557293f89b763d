/*
 * Describes where a story element sits by point, width, height and rotation, and rotation defaults
 * to 0 when omitted.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class StoryPositionObject(
    @SerializedName("point_position") val point_position: PointPositionObject?,
    @SerializedName("width") val width: Float?,
    @SerializedName("height") val height: Float?,
    @SerializedName("rotation") val rotation: Float? = 0f
)
