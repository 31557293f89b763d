/*
 * One page of the story feed: profiles that are live, profiles with stories, and the cursor for
 * the next request's start id. Every field is nullable, so callers must handle missing lists.
 */
package ir.jallavan.rubinonew.model.api.story

import com.google.gson.annotations.SerializedName
import ir.jallavan.rubinonew.model.RubinoProfileObject

data class GetFeedStoriesOutput(
    @SerializedName("live_profiles")
    val liveProfiles: List<RubinoProfileObject>?,

    @SerializedName("story_profiles")
    val storyProfiles: List<RubinoProfileObject>?,

    @SerializedName("next_start_id")
    val nextStartId: String?
)
