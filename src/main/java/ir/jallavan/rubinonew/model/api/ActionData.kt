/*
 * Pairs a nullable post track id with a nullable profile track id.
 */
package ir.jallavan.rubinonew.model.api

class ActionData(
    var post_track_id: String?,
    var profile_track_id:String?
)
