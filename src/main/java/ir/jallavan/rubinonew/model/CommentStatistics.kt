package ir.jallavan.rubinonew.model

/**
 * Counts of a comment; like_count changes in place when the user likes it.
 */
data class CommentStatistics(
    var like_count: Long? = 0,
    val reply_count: Int? = 0
)
