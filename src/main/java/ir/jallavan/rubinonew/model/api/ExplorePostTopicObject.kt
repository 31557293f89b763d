/*
 * Describes an explore topic; only id is required, and the other fields default to null, 0 or
 * false.
 */
package ir.jallavan.rubinonew.model.api

data class ExplorePostTopicObject(
    var id: String,
    var topic: String? = null,
    var order: Int? = 0,
    var is_main: Boolean? = false,
    var full_thumbnail_url: String? = null,
    var hasUserImage: Boolean? = false
) {

}
