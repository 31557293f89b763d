/*
 * Requests several posts at once through a non-null list of PostIDObject entries.
 */
package ir.jallavan.rubinonew.model.api

data class GetPostsByIdsInput(
    val post_data_ids: ArrayList<PostIDObject>
)
