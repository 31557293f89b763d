/*
 * Both fields must be passed to the constructor, may be null, and are read-only.
 */
package ir.jallavan.rubinonew.model.api

data class GetBookmarkedPostsInput(
    val start_id: String?,
    val bookmark_collection_id: String?,
)
