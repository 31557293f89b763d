/*
 * Wraps one PostObject, which cannot be null, unlike most sibling types in this package.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject

data class PostCollaboratorActionOutput
(
    val post: PostObject
)
