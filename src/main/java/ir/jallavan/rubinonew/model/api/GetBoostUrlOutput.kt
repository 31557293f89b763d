/*
 * Wraps the Link returned for a boost request; link may be null.
 */
package ir.jallavan.rubinonew.model.api

import ir.velsavan.iptv.model.Link

class GetBoostUrlOutput(
    var link: Link?,
)
