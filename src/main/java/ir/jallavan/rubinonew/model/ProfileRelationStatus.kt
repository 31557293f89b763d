/*
 * Holds how the viewer relates to a profile: follow, request, block and close-friend flags, plus
 * story, owner and live states. Every field is nullable but has a default, so a no-argument
 * instance means no relation, no story, unknown owner and no live. Callers must treat null apart
 * from false.
 */
package ir.jallavan.rubinonew.model

import ir.velsavan.iptv.helper.StoryController

data class ProfileRelationStatus(var is_followed: Boolean? = false, var is_requested: Boolean? = false, var is_blocked: Boolean? = false,
                                 var is_close_friend: Boolean? = false, var story_status: StoryController.ProfileStoryStatusEnum? = StoryController.ProfileStoryStatusEnum.NoStory,
                                 var owner_type: OwnerTypeEnum? = OwnerTypeEnum.Unknown, var liveStatus: LiveStatusEnum? = LiveStatusEnum.NoLive)
