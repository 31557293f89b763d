/*
 * Lists three collaboration actions: Accept, Deny and Remove.
 */
package ir.jallavan.rubinonew.model.api

enum class CollaborationAction {
    Accept,

    Deny,

    Remove,
}
