/*
 * Groups colors and a seekbar type for a slider theme. Gson binds each property to its
 * @SerializedName key, so renaming a Kotlin property leaves its JSON key unchanged.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

import ir.jallavan.rubinonew.model.ColorObject

class ThemeEmojiSliderStoryObject(
    @SerializedName("background_color")
    val backgroundColor: ColorObject?,

    @SerializedName("text_color")
    val textColor: ColorObject?,

    @SerializedName("seekbar_background_color")
    val seekbarBackgroundColor: ColorObject?,

    @SerializedName("seekbar_progress_color")
    val seekbarProgressColor: ColorObject?,

    @SerializedName("seekbar_type")
    val seekbarType: SeekbarTypeEnum?
)
