/*
 * Holds a mutable, nullable list of PostObject values, and the list itself may be null.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.PostObject

class PostActionOutput (
    var posts: ArrayList<PostObject>?
)
