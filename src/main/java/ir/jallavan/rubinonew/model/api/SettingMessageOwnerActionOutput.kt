/*
 * Wraps one nullable MessageProfile, and the data class supplies equals, hashCode and copy.
 */
package ir.jallavan.rubinonew.model.api

data class SettingMessageOwnerActionOutput(
    val message_profile: MessageProfile?
)
