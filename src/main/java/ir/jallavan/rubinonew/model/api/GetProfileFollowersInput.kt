/*
 * Request for a profile's follow list, every field defaulting to null.
 */
package ir.jallavan.rubinonew.model.api

class GetProfileFollowersInput(
    var target_profile_id: String? = null,
    var start_id: String? = null,
    var search_text: String? = null,
    var type: FollowingTypeEnum? = null,
)
