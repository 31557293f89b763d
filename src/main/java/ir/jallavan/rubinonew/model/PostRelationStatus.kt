/*
 * Nullable liked, bookmarked and hidden flags; is_hidden alone is read-only.
 */
package ir.jallavan.rubinonew.model

data class PostRelationStatus(
    var is_liked: Boolean?,
    var is_bookmarked: Boolean?,
    val is_hidden: Boolean?
)
