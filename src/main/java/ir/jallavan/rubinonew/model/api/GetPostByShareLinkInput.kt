/*
 * Wraps a single share string as input for looking up a post.
 */
package ir.jallavan.rubinonew.model.api

data class GetPostByShareLinkInput(
    val share_string: String
)
