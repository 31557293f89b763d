/*
 * The target profile id defaults to null, so calling it with no arguments works.
 */
package ir.jallavan.rubinonew.model.api

class UsageData(
    var target_profile_id: String? = null
)
