/*
 * Comment query parameters: all seven fields are mutable and nullable, and type is a CommentType.
 */
package ir.jallavan.rubinonew.model.api

class GetPostCommentsInput(
    var profile_id: String?,
    var post_profile_id: String?,
    var post_id: String?,
    var type: CommentType?,
    var parent_id: String?,
    var start_id: String?,
    var comment_id: String?
)
