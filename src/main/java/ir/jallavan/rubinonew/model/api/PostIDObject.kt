/*
 * Pairs a post_id with a post_profile_id, and PostActionInput lists these pairs as its targets.
 */
package ir.jallavan.rubinonew.model.api

data class PostIDObject (
    val post_id: String?,
    val post_profile_id: String?
        )
