/*
 * Wraps a single nullable, mutable PostObject reference.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject

class UpdatePostOutput(
    var post: PostObject?
)
