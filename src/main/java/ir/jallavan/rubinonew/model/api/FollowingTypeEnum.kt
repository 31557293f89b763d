/*
 * Two values that tell follower relations apart from following relations.
 */
package ir.jallavan.rubinonew.model.api

enum class FollowingTypeEnum {
    Follower,
    Following
}
