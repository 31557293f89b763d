/*
 * Holds one post's data as a Kotlin data class, so equality, hashCode and copy use every
 * constructor property, and changing a var such as share_url, post_statistics or is_deleted
 * changes its hashCode.
 */
package ir.jallavan.rubinonew.model

/**
 * Only width and height (default 100) and settings may be omitted when constructing.
 */
data class PostObject(
    val id: String?,
    val creator: RubinoProfileObject?,
    val caption: String?,
    val create_date: Long?,
    val type: PostTypeEnum?,
    val file_list: ArrayList<PostFileObject>?,
    var share_url: String?,
    val track_id: String?,
    val source_text: String?,
    val collaborators: ArrayList<CollaboratorObject>?,
    val location: RubinoLocationObject?,
    val width: Int? = 100,
    val height: Int? = 100,
    val settings: PostSettingsObject = PostSettingsObject(),
    var post_statistics: PostStatistics?,
    val relation_status: PostRelationStatus?,
    var top_likes: ArrayList<RubinoProfileObject>?,
    var top_comments: ArrayList<RubinoPostCommentObject>?,
    var is_deleted: Boolean?,
    var can_boost: Boolean?,
    var has_post_link: Boolean?,
    var post_link: PostLink?
)
