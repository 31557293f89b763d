/*
 * Response holding one nullable profile_setting, null unless given.
 */
package ir.jallavan.rubinonew.model.api

data class GetProfileSettingOutput(
    var profile_setting: ProfileSetting? = null,
)
