/*
 * Request naming a post and its profile for a share link; both nullable.
 */
package ir.jallavan.rubinonew.model.api

data class GetShareLinkInput(
    val post_id: String?,
    val post_profile_id: String?
)
