package ir.jallavan.rubinonew.model.api

/**
 * One page of the home feed.
 */
data class GetFeedDataOutput(
    val feed_parts: ArrayList<FeedPart>?,
    val next_start_id: String?,
    val has_continue: Boolean?
)
