/*
 * One page of suggested profiles, with next_start_id and has_continue matching the start_id field
 * of the request.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject

class GetSuggestedProfilesOutput(
    var suggested_profiles: ArrayList<RubinoSuggestedProfileObject>?,
    var next_start_id: String?,
    var has_continue: Boolean?
)
