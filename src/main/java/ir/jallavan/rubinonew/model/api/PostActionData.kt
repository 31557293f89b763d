/*
 * Holds two nullable string IDs that PostActionInput carries as its action_data.
 */
package ir.jallavan.rubinonew.model.api

class PostActionData (
    var track_id : String?,
    var bookmark_collection_id : String?,
)
