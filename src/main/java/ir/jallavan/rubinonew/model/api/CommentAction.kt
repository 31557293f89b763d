/*
 * Lists seven comment actions, paired as pin, like and hide toggles, plus Remove.
 */
package ir.jallavan.rubinonew.model.api

enum class CommentAction {
    Pin,

    Unpin,

    Like,

    Unlike,

    Hide,

    Unhide,

    Remove,
}
