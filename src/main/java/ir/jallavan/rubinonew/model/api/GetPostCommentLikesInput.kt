/*
 * Request for likes on one comment, naming its post and comment ids, with an optional start_id.
 */
package ir.jallavan.rubinonew.model.api

data class GetPostCommentLikesInput(
    val post_id: String,
    val comment_id: String,
    val start_id: String?
)
