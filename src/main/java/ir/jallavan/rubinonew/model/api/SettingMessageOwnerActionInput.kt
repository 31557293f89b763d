/*
 * The action and the target profile id are non-null, and the data class gives value equality.
 */
package ir.jallavan.rubinonew.model.api

data class SettingMessageOwnerActionInput(
    val action: MessageOwnerActionEnum,
    val target_profile_id: String
)
