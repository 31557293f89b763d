/*
 * Marks a comment as either a Reply or a Main comment.
 */
package ir.jallavan.rubinonew.model.api

enum class CommentType {
    Reply,

    Main
}
