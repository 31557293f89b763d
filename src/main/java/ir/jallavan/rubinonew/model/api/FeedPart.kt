package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject
import ir.velsavan.iptv.model.RubinoNewPostObject

/**
 * convertedPost and convertedPostArray have no default and cannot be null, unlike the other
 * fields.
 */
data class FeedPart(
    val type: FeedPartTypeEnum?,
    var post: PostObject?,
    val suggested_profiles: ArrayList<RubinoSuggestedProfileObject>?,
    val suggested_posts: ArrayList<PostObject>?,
    val part_id: String?,

    // made on the device from post / suggested_posts, never read from the reply
    @Transient var convertedPost: RubinoNewPostObject,
    @Transient var convertedPostArray: ArrayList<RubinoNewPostObject>,
)
