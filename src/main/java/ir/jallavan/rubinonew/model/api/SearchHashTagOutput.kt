/*
 * Holds hashtag results along with the nullable paging fields next_start_id and has_continue.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoHashtagObject

data class SearchHashTagOutput(
    var hash_tags: ArrayList<RubinoHashtagObject>?,
    var next_start_id: String?,
    var has_continue: Boolean?
)
