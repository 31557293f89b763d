/*
 * Post feedback request; action is a PostFeedbackButtonsEnum value, and every field is nullable.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum

data class SetPostFeedbackInput(
    val post_id: String?,
    val post_profile_id: String?,
    val action: PostFeedbackButtonsEnum?,
    val track_id: String?,
)
