/*
 * Seven profile actions, one of which ProfileActionInput selects through its action field.
 */
package ir.jallavan.rubinonew.model.api

enum class ProfileActionEnum {
    Block,
    Unblock,
    Follow,
    Unfollow,
    AcceptFollowRequest,
    DeclineFollowRequest,
    RemoveFollower;
}
