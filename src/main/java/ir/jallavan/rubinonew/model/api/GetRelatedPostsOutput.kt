/*
 * Response for related posts: a main post, its related posts, a next_start_id cursor with a
 * has_continue flag, and feedback button lists keyed by string.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum
import ir.jallavan.rubinonew.model.PostObject

data class GetRelatedPostsOutput(
    var related_posts: ArrayList<PostObject>?,
    var main_post: PostObject?,
    var next_start_id: String?,
    var has_continue: Boolean?,
    val has_feedback_buttons:Map<String,ArrayList<PostFeedbackButtonsEnum>>?
)
