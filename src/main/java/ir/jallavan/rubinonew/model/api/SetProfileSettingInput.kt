/*
 * Pairs a settings map with a set of keys; both default to null.
 */
package ir.jallavan.rubinonew.model.api

data class SetProfileSettingInput(
    var settings: Map<ProfileSettingKeysEnum, Any>? = null,
    var updated_parameters: Set<ProfileSettingKeysEnum>? = null
)
