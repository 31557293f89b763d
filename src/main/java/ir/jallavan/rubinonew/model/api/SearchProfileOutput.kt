/*
 * Profile results page; disabled_profile_ids is a Set, so each id appears at most once.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

data class SearchProfileOutput(
    var profiles: ArrayList<RubinoProfileObject>?,
    var disabled_profile_ids: Set<String>?,
    var next_start_id: String?,
    var has_continue: Boolean?
)
