/*
 * Holds a story mention's profile and converts it to the legacy mention type.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class MentionStoryObject(
    @SerializedName("profile")
    val profile: RubinoProfileObject? = null
) {
    /**
     * Passes username to the constructor, then copies id, name and avatar thumbnail; a null
     * profile yields nulls throughout.
     */
    fun toLegacy(): ir.velsavan.iptv.model.MentionStoryObject {
        val legacy = ir.velsavan.iptv.model.MentionStoryObject(profile?.username)
        legacy.profile_id = profile?.id
        legacy.name = profile?.name
        legacy.full_thumbnail_url = profile?.thumbnail_avatar_url
        return legacy
    }
}
