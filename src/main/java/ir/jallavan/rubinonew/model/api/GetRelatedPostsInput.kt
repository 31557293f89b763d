/*
 * Related posts request; location is the only non-nullable field, and no field has a default.
 */
package ir.jallavan.rubinonew.model.api

data class GetRelatedPostsInput(
    var post_id: String?,
    var post_profile_id: String?,
    var start_id: String?,
    var track_id: String?,
    var limit: Int?,
    var location: RelatedLocationEnum,
    var post_position: PostPositionObject?,
)
