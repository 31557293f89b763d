/*
 * Holds an emoji-slider story widget whose fields are read through Gson's SerializedName keys, and
 * maps it onto the legacy EmojiSliderObject through toLegacy.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName
import ir.jallavan.rubinonew.model.api.ThemeEmojiSliderStoryObject

class EmojiSliderStoryObject(
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("theme")
    val theme: ThemeEmojiSliderStoryObject? = null,
    @SerializedName("emoji_char")
    val emojiChar: String? = null,
    @SerializedName("average_float_answer")
    val averageFloatAnswer: Float = 0f,
    @SerializedName("my_float_answer")
    val myFloatAnswer: Float = -1f,
    @SerializedName("answer_count")
    val answerCount: Int = 0,
    @SerializedName("state")
    val state: WidgetStateEnum? = null,
) {
    /**
     * Builds a new legacy object on every call and copies each scalar field as is, so the defaults
     * of 0 for averageFloatAnswer and -1 for myFloatAnswer pass through unchanged; state and theme
     * go through their own toLegacy and stay null when absent.
     */
    fun toLegacy(): ir.velsavan.iptv.model.EmojiSliderObject {
        val legacy = ir.velsavan.iptv.model.EmojiSliderObject()
        legacy.content = content
        legacy.emoji_char = emojiChar
        legacy.average_float_answer = averageFloatAnswer
        legacy.my_float_answer = myFloatAnswer
        legacy.answer_count = answerCount
        legacy.state = state?.toLegacy()
        legacy.theme = theme?.toLegacy()
        return legacy
    }
}
