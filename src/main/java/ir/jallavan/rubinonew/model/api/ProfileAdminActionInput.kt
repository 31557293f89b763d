/*
 * Names a target profile ID and a ProfileAdminActionEnum, and both fields may be null.
 */
package ir.jallavan.rubinonew.model.api

class ProfileAdminActionInput(
    var target_profile_id: String?,
    var action : ProfileAdminActionEnum?
)
