package ir.jallavan.rubinonew.model

/**
 * The viewer's flags on a comment; only is_liked changes in place.
 */
data class CommentStatus(
    var is_liked: Boolean? = false,
    val is_pinned: Boolean? = false,
    val is_hidden: Boolean? = false
)
