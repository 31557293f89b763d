package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class PointPositionObject(
    @SerializedName("x") val x: Float?,
    @SerializedName("y") val y: Float?
) {
    /**
     * Coordinates compare pairwise, so a null x matches only a null x.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PointPositionObject) {
            if (other.x == x && other.y == y) return true
        }
        return false;
    }
}
