/*
 * Request for suggested profiles; usage defaults to "Similar", usage_data and start_id to null.
 */
package ir.jallavan.rubinonew.model.api

class GetSuggestedProfilesInput(
    var usage_data:UsageData? =null,
    var start_id:String?=null,
    var usage:String?="Similar",
)
