/*
 * Holds the fields for adding a comment to a post; every field is nullable, and only profile_id
 * can be reassigned after construction.
 */
package ir.jallavan.rubinonew.model.api

data class AddPostCommentInput(
    var profile_id: String?,
    val post_profile_id: String?,
    val post_id: String?,
    val content: String?,
    val type: CommentType?,
    val parent_id: String?,
    val post_track_id: String?,
    val rnd: Int?
)
