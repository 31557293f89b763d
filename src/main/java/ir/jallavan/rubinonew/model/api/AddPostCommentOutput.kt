/*
 * Returns a nullable comment together with a nullable post; being a data class, it compares by
 * value.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.RubinoPostCommentObject

data class AddPostCommentOutput(
    val comment: RubinoPostCommentObject?,
    val post: PostObject?
)
