/*
 * Likes request for one post: both post ids are required and start_id is optional.
 */
package ir.jallavan.rubinonew.model.api

data class GetPostLikesInput(
    val post_profile_id: String,
    val post_id: String,
    val start_id: String?
)
