package ir.jallavan.rubinonew.model.api

/**
 * A null start_id asks for the first page.
 */
data class GetFeedDataInput(
    val start_id: String?,
    val limit: Int
)
