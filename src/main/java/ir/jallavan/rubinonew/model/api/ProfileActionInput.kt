/*
 * Combines a target profile ID, a ProfileActionEnum and ActionData, and all three fields are
 * nullable.
 */
package ir.jallavan.rubinonew.model.api

class ProfileActionInput(
    var target_profile_id: String?,
    var action: ProfileActionEnum?,
    var action_data: ActionData?
)
