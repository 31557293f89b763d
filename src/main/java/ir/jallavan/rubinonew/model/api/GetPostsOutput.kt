/*
 * One page of posts; posts defaults to an empty list when a constructor call leaves it out.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject

data class GetPostsOutput(
    val posts: ArrayList<PostObject>? = ArrayList(),
    val next_start_id: String?,
    val has_continue: Boolean?
)
