package ir.jallavan.rubinonew.model.api

/**
 * A null start_id asks for the first page; search_text narrows the list when set.
 */
data class GetMyCloseFriendsInput(
    val start_id: String?,
    val limit: Int,
    val search_text: String?
)
