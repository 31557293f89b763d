/*
 * Response holding profiles, a next_start_id and has_continue, all defaulting to null.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

class GetProfileFollowersOutput(
    var profiles: ArrayList<RubinoProfileObject>? = null,
    var next_start_id: String? = null,
    var has_continue: Boolean? = null,
)
