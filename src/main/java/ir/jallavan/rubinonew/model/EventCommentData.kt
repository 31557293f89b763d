/*
 * Carries the comment id, post id and content of a comment event.
 */
package ir.jallavan.rubinonew.model

class EventCommentData(var comment_id: String?, var post_id: String?, var content: String?)
