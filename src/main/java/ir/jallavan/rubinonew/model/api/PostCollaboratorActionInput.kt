/*
 * Carries a post ID and a profile ID plus a CollaborationAction, and all three are nullable.
 */
package ir.jallavan.rubinonew.model.api

class PostCollaboratorActionInput(
    var post_profile_id : String?,
    var post_id : String?,
    var action_type : CollaborationAction?)
