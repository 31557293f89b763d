package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum
import ir.jallavan.rubinonew.model.PostObject

/**
 * explore_show_types holds one ExploreShowTypeEnum name per post, in the order of posts.
 * has_feedback_buttons maps a post id to the feedback buttons shown under it.
 */
data class GetExplorePostsOutput(
    val posts: ArrayList<PostObject>?,
    val next_start_id: String?,
    val has_continue: Boolean?,
    val has_feedback_buttons: Map<String, ArrayList<PostFeedbackButtonsEnum>>?,
    val explore_show_types: ArrayList<String>?
)
