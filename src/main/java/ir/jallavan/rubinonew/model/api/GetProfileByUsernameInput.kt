/*
 * Request fields for a username lookup, each nullable and mutable.
 */
package ir.jallavan.rubinonew.model.api

class GetProfileByUsernameInput(
    var username: String?,
    var track_id: String?,
    var section_type: String?,
)
