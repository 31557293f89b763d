/*
 * Location search request; every field defaults to null, so callers can set any subset.
 */
package ir.jallavan.rubinonew.model.api

class SearchLocationInput(
    var profile_id: String? = null,

    var search_text: String? = null,
    var start_id: String? = null,
    var search_location: LatLongObject? = null,
    var usage: SearchLocationUsage? = null
)
