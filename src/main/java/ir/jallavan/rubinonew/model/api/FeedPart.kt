package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject
import ir.velsavan.iptv.model.RubinoNewPostObject

/**
 * convertedPost and convertedPostArray have no default and cannot be null, unlike the other
 * fields. They are made on the client from post and suggested_posts, so the JSON reader skips them.
 */
data class FeedPart(
    val type: FeedPartTypeEnum?,
    var post: PostObject?,
    val suggested_profiles: ArrayList<RubinoSuggestedProfileObject>?,
    val suggested_posts: ArrayList<PostObject>?,
    val part_id: String?,

    @Transient var convertedPost: RubinoNewPostObject,
    @Transient var convertedPostArray: ArrayList<RubinoNewPostObject>,
)
