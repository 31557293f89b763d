/*
 * Only post_id is required to construct this. Every other field starts null and is assigned
 * afterwards.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostSettingsObject

class UpdatePostInput(
    var post_id: String
) {
    var caption: String? = null
    var collaborators: Set<String>? = null
    var location_id: String? = null

    var post_settings: PostSettingsObject? = null
    var update_post_file_list: ArrayList<UpdatePostFile>? = null

    /**
     * Holds names as plain strings, not as enum values.
     */
    var updated_parameters: Set<String>? = null
}
