/*
 * Counters for a post; each field is nullable but defaults to zero.
 */
package ir.jallavan.rubinonew.model

data class PostStatistics(
	var comment_count: Int? = 0,
	var like_count: Long? = 0,
	val view_count: Int? = 0,
	val share_count: Int? = 0,
)
