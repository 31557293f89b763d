/*
 * Holds the fields sent to create a profile; every field may stay null except profile_status,
 * which starts as Public.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.InputPictureFileObject
import ir.jallavan.rubinonew.model.ProfileStatusEnum
import ir.jallavan.rubinonew.model.ProfileTypeEnum

/**
 * All fields are var with defaults, so an empty instance can be filled in later.
 */
class CreateProfileInput(
    var username: String? = null,
    var name: String? = null,
    var profile_status: ProfileStatusEnum = ProfileStatusEnum.Public,
    var profile_type: ProfileTypeEnum? = null,
    var bio: String? = null,
    var profile_contacts: ArrayList<InputProfileContact>? = null,
    var avatar_file: InputPictureFileObject? = null,

    )
