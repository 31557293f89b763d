/*
 * Post ID, comment ID and action must be non-null, while profile_id and post_track_id may be null.
 */
package ir.jallavan.rubinonew.model.api

data class PostCommentActionInput
    (
    var profile_id: String?,
    var post_id : String,
    var comment_id : String,
    var action : CommentAction,
    var post_track_id : String?
        )
