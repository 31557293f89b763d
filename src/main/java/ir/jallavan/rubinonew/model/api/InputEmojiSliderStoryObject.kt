/*
 * Emoji-slider story widget payload: content text, a theme and the emoji character, which Gson
 * names "emoji_char".
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

class InputEmojiSliderStoryObject(
    @SerializedName("content")
    val content:String?,
    @SerializedName("theme")
    val theme: ThemeEmojiSliderStoryObject?,
    @SerializedName("emoji_char")
    val emojiChar:String?
)
