/*
 * Lists three message-owner actions, Accept, Deny and Remove, with no extra values.
 */
package ir.jallavan.rubinonew.model.api

enum class MessageOwnerActionEnum{
    Accept,
    Deny,
    Remove
}
