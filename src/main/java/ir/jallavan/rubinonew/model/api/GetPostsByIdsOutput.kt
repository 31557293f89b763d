/*
 * Posts returned for a by-ids request; the list itself may be null.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject

data class GetPostsByIdsOutput(
    val posts: ArrayList<PostObject>?
)
