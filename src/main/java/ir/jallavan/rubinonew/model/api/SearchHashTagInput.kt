/*
 * Search text and start_id, both nullable; data-class equality compares both.
 */
package ir.jallavan.rubinonew.model.api

data class SearchHashTagInput(
    var search_text: String?,
    var start_id: String?
)
