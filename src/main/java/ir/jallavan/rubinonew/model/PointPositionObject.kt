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

    override fun hashCode(): Int {
        // Adding 0f folds -0f into 0f, since the two compare equal above.
        return 31 * ((x ?: 0f) + 0f).hashCode() + ((y ?: 0f) + 0f).hashCode()
    }
}
