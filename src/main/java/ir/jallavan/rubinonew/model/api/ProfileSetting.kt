/*
 * Holds a profile's reply, saving, tagging, messaging, count-hiding and notification settings.
 * Every field is nullable and defaults to null, so any subset may be set.
 */
package ir.jallavan.rubinonew.model.api

/**
 * Only the two message profiles and muted_notif are var, so only they can be reassigned after
 * construction.
 */
data class ProfileSetting(
    val story_allow_reply: StoryAllowReplyEnum? = null,
    val story_save_to_gallery: Boolean? = null,
    val story_save_to_archive: Boolean? = null,
    val post_save_to_gallery: Boolean? = null,
    val allow_tag: PrivacyContactsEnum? = null,
    val message_allowed: PrivacyContactsEnum? = null,
    val hide_comment_count: Boolean? = null,
    val hide_like_count: Boolean? = null,
    val hide_share_count: Boolean? = null,
    var message_receiver_profile: MessageProfile? = null,
    var message_owner_profile: MessageProfile? = null,
    val show_avatar_full_size: Boolean? = null,
    var muted_notif: Map<RubinoMutedNotifEnum, Boolean>?=null
)
