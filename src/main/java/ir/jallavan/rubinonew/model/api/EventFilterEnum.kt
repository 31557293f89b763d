/*
 * Names the three event kinds that GetEventsInput can use as its filter.
 */
package ir.jallavan.rubinonew.model.api

enum class EventFilterEnum {
    FollowRequest,
    PostConfirm,
    ProfileConfirm

}
