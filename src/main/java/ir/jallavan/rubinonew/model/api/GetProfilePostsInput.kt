/*
 * Request for a profile's posts, every field nullable with no defaults.
 */
package ir.jallavan.rubinonew.model.api

data class GetProfilePostsInput(
    var profile_id: String?,
    var target_profile_id: String?,
    var start_id: String?,
    var limit: Int?,
    var post_type: ProfilePostType?,
)
