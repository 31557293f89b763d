/*
 * One page of close-friend profiles; next_start_id and has_continue drive the request for the
 * following page.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

data class GetMyCloseFriendsOutput(
    val profiles: ArrayList<RubinoProfileObject>?,
    val next_start_id: String?,
    val has_continue: Boolean?
)
