/*
 * Open or closed widget state; serialized names equal constant names, and WidgetStateEnum.toLegacy
 * maps each one.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

enum class WidgetStateEnum {
    @SerializedName("Open")
    Open,
    @SerializedName("Closed")
    Closed
}
