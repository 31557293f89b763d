/*
 * One page of story viewers, with the next cursor and a flag that tells whether more pages follow.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName
import ir.jallavan.rubinonew.model.RubinoProfileObject

data class GetStoryViewersOutput(
    @SerializedName("viewers")
    var viewers: List<RubinoProfileObject>?,

    @SerializedName("next_start_id")
    var nextStartId: String,

    @SerializedName("has_continue")
    var hasContinue: Boolean
) {
    /**
     * Starts at 0. It sits outside the constructor, so data-class equals, hashCode and toString
     * ignore it.
     */
    var updatedTime: Long = 0
}
