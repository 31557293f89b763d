/*
 * Built with no arguments, and every field starts null until it is assigned one by one.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.InputPictureFileObject
import ir.jallavan.rubinonew.model.ProfileStatusEnum
import ir.jallavan.rubinonew.model.ProfileTypeEnum

class UpdateProfileInput {
    var avatar_file: InputPictureFileObject? = null
    var bio: String? = null
    var name: String? = null

    var profile_contacts: ArrayList<InputProfileContact>? = null

    var profile_status: ProfileStatusEnum? = null

    var profile_type: ProfileTypeEnum? = null

    /**
     * Holds plain strings, unlike the enum-typed key set in SetProfileSettingInput.
     */
    var updated_parameters: Set<String>? = null
    var username: String? = null
}
