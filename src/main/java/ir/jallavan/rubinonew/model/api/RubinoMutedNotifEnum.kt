/*
 * Notification kinds that key the ProfileSetting.muted_notif map of mute flags.
 */
package ir.jallavan.rubinonew.model.api

enum class RubinoMutedNotifEnum
{
    like, tag, comment, follower, following, collaborator, any
}
