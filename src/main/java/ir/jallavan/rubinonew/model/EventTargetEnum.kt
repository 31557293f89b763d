/*
 * Lists the four kinds of target an event can point at.
 */
package ir.jallavan.rubinonew.model

enum class EventTargetEnum {
    Post, Comment, Profile, General
}
