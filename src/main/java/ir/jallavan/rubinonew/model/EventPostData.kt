/*
 * Holds the post profile id, post id, thumbnail URL and track id.
 */
package ir.jallavan.rubinonew.model

class EventPostData(var post_profile_id: String?, var post_id: String?, var thumbnail_url: String?, var track_id: String?)
