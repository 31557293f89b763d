package ir.jallavan.rubinonew.model.api

/**
 * A null start_id asks for the first page.
 */
data class GetExplorePostsInput(
    val topic_id: String?,
    val start_id: String?
)
