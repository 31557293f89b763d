/*
 * Location results page; locations defaults to null, but both paging fields must be passed
 * explicitly.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoLocationObject

class SearchLocationOutput(
    val locations: ArrayList<RubinoLocationObject>? = null,
    var next_start_id: String?,
    var has_continue: Boolean?
)
