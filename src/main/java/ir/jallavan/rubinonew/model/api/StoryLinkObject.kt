/*
 * A link and text pair, both nullable, whose JSON keys come from @SerializedName.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

class StoryLinkObject(
    @SerializedName("link")
    val link: String?,

    @SerializedName("text")
    val text: String?
)
