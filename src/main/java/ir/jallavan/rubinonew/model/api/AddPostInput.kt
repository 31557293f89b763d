/*
 * Holds the mutable fields for creating a post: nullable references plus integer width, height and
 * rnd values.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.InputPostFileObject
import ir.jallavan.rubinonew.model.PostSettingsObject
import ir.jallavan.rubinonew.model.PostTypeEnum

import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; width, height
 * and rnd default to 0 rather than null.
 */
class AddPostInput(
    var profile_id: String? = null,
    var file_list: ArrayList<InputPostFileObject>? = null,
    var caption: String? = null,
    var type: PostTypeEnum? = null,
    var location_id: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    var rnd: Int = 0,
    var collaborators: ArrayList<String>? = null,
    var post_settings: PostSettingsObject? = null
)
