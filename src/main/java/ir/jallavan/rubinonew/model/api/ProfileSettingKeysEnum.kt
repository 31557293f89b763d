/*
 * Lists setting keys named like ProfileSetting fields. The receiver profile is keyed as an id, and
 * message_owner_profile has no key.
 */
package ir.jallavan.rubinonew.model.api

enum class ProfileSettingKeysEnum
{
    story_allow_reply,
    story_save_to_gallery,
    story_save_to_archive,
    post_save_to_gallery,
    allow_tag,
    message_allowed,
    hide_comment_count,
    hide_like_count,
    hide_share_count,
    message_receiver_profile_id,
    show_avatar_full_size,
    muted_notif
}
