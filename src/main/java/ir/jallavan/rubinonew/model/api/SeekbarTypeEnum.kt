/*
 * Gson maps each constant to and from a JSON string equal to its own name.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

enum class SeekbarTypeEnum{
    @SerializedName("Simple")
    Simple,

    @SerializedName("Gradient")
    Gradient
}
