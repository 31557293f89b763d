/*
 * Profile info request; target_profile_id is required, and track_id may be null.
 */
package ir.jallavan.rubinonew.model.api

data class GetProfileInfoInput(
    var target_profile_id: String,
    var track_id: String?,
)
