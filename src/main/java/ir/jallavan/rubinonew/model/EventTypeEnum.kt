/*
 * Lists event kinds: likes, requests, follows, and the waiting, accepted, denied and removed
 * states for post collaborators, profile admins and message receivers, then comments, replies,
 * tags and general events.
 */
package ir.jallavan.rubinonew.model

enum class EventTypeEnum {
    Like, Request, YouFollowing, FollowingYou, PostCollaboratorAccepted, PostCollaboratorWaiting, PostCollaboratorDenied, PostCollaboratorRemoved
    , ProfileAdminWaiting, ProfileAdminAccepted, ProfileAdminRemoved, ProfileAdminDenied
    , MessageReceiverAccepted, MessageReceiverWaiting, MessageReceiverRemoved, MessageReceiverDenied
    , PostComment, Reply, Tag, General
}
