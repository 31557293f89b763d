/*
 * Wraps a single post, declared non-null, as one result object.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject

class AddPostOutput(
    val post: PostObject
)
