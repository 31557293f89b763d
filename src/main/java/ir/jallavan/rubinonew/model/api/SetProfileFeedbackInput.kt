/*
 * Holds a target profile id, a feedback action and a track id, all nullable.
 */
package ir.jallavan.rubinonew.model.api

class SetProfileFeedbackInput(
    var target_profile_id: String?,
    var action: ProfileFeedbackEnum?,
    var track_id: String?
)
