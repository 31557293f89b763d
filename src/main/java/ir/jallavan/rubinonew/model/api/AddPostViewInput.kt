/*
 * Holds the mutable fields for one post view; file_list_index and both durations default to 0,
 * though the durations also accept null.
 */
package ir.jallavan.rubinonew.model.api

class AddPostViewInput(
    var post_id: String? = null,
    var post_profile_id: String? = null,
    var file_list_index: Int = 0,
    var play_duration: Int? = 0,
    var view_duration: Int? = 0,
    var track_id:String? = null
)
