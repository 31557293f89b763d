/*
 * Holds post, profile and live ids, each null until set.
 */
package ir.jallavan.rubinonew.model.api

class UsageTimeExtraData {
    var post_data_id: PostIDObject? = null

    var profile_id: String? = null

    var live_id: String? = null
}
