/*
 * Pairs a mutable optional title with an optional Link value.
 */
package ir.jallavan.rubinonew.model

import ir.velsavan.iptv.model.Link

data class PostLink(
    var title: String?,
    var link: Link?
)
