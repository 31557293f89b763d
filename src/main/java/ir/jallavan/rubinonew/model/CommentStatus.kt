package ir.jallavan.rubinonew.model

/**
 * The viewer's flags on a comment; is_liked and is_pinned change in place.
 */
data class CommentStatus(
    var is_liked: Boolean? = false,
    var is_pinned: Boolean? = false,
    val is_hidden: Boolean? = false
)
