/*
 * Post search request where every field is nullable and none has a default.
 */
package ir.jallavan.rubinonew.model.api

data class SearchPostInput(
    var search_text: String?,
    var start_id: String?,
    var search_key: String?,
    var usage: SearchPostUsageEnum?,
)
