/*
 * Holds a nullable comment and a nullable post, and as a data class its equality compares both
 * fields.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.RubinoPostCommentObject

data class PostCommentActionOutput(
    val comment : RubinoPostCommentObject?,
    val post : PostObject?
        )
