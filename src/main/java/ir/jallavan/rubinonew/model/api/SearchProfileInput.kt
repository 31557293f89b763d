/*
 * Profile search request; usage takes a ProfileUsageEnum, and all three fields are nullable.
 */
package ir.jallavan.rubinonew.model.api

data class SearchProfileInput(
    var search_text: String?,
    var start_id: String?,
    var usage: ProfileUsageEnum?
)
