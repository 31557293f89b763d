/*
 * Models one profile activity event and turns it into display text: a localized sentence with
 * bold, clickable name spans and a grey relative-time label. createSpannableEvent stores the
 * sentence in spannableEvent, and getSpannableTime stores the label in spannableTime. Both are
 * cached, so later changes to type, profiles or the *AcceptedLocally flags show up only after
 * createSpannableEvent runs again. The set*Accepted methods do this themselves: they change the
 * event to its accepted type, reset the time, drop the time cache and rebuild the sentence. The
 * flags that select owner wording must be set before that rebuild.
 */
package ir.jallavan.rubinonew.model

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder

import app.rbmain.a.R

import ir.jallavan.rghapp.components.RubinoUsernameSpan
import ir.velsavan.iptv.helper.DateFormatUtils
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.helper.SpanHelper
import ir.velsavan.iptv.model.Rubino

import java.util.ArrayList
import java.util.Calendar

import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.ui.ActionBar.Theme

/**
 * event_time is in seconds, since getSpannableTime multiplies it by 1000 and the setters store
 * System.currentTimeMillis() / 1000.
 */
class RubinoProfileEventObject(var id: String?, var owner_id: String?, var type: EventTypeEnum?, var event_time: Long?, var target: EventTargetEnum?, var general_data: EventGeneralData?, var post_data: EventPostData?, var comment_data: EventCommentData?, var profiles: ArrayList<RubinoProfileObject>?, var aggregated_count: Int?) {
    /**
     * getSpannableEvent fills this lazily; it is replaced only when createSpannableEvent runs
     * again.
     */
    private var spannableEvent: SpannableString? = null
    /**
     * Stays null until getSpannableTime succeeds; the set*Accepted methods clear it so the new
     * event_time is formatted on the next call.
     */
    private var spannableTime: SpannableString? = null

    var requestAcceptedLocally = false
    /**
     * The admin and message flags are read only while the sentence is built, to pick the owner
     * wording for the accepted types; neither setter below sets them.
     */
    var adminAcceptedLocally = false
    var messageAcceptedLocally = false

    fun hasPostImage(): Boolean {
        return getPostImageUrl() != null
    }

    /**
     * A General target, or a null type, uses general_left_image. A Post target uses the post
     * thumbnail except for PostCollaboratorWaiting, which gets no image. A Comment target also
     * uses the post thumbnail. A Profile target, or any other target, yields null, so hasPostImage
     * is false.
     */
    fun getPostImageUrl(): String? {
        return if (target == EventTargetEnum.General) {
            general_data?.general_left_image
        } else if (type != null) {
            if (target == EventTargetEnum.Post) {
                if (type == EventTypeEnum.PostCollaboratorWaiting) {
                    return null
                }
                post_data?.thumbnail_url
            } else if (target == EventTargetEnum.Comment) {
                post_data?.thumbnail_url
            } else {
                null
            }
        } else {
            general_data?.general_left_image
        }
    }

    /**
     * Builds the sentence only on the first call; later calls return the cached text even if
     * fields have changed since.
     */
    fun getSpannableEvent(): SpannableString? {
        if (spannableEvent != null) {
            return spannableEvent
        }
        createSpannableEvent()
        return spannableEvent
    }

    /**
     * In Farsi the text is prefixed with a right-to-left mark so the paragraph direction resolves
     * right to left; a null general_text stays null.
     */
    fun getGenarlText(): String? {
        if (LocaleController.getInstance().isFarsi) {
            return general_data?.general_text?.let { "\u200f" + it }
        } else {
            return general_data?.general_text
        }
    }

    /**
     * First collects up to two names plus an "and N more" tail in ssbUsernames. Then it picks a
     * template by type, using the singular form when count is at most 1 and the plural form
     * otherwise. Finally it copies the name spans onto the formatted text. In RTL locales ssb
     * starts with a right-to-left mark.
     */
    fun createSpannableEvent() {
        val markdown = LocaleController.isRTL
        var ssbUsernames = SpannableStringBuilder("")
        val ssb = SpannableStringBuilder(if (markdown) "\u200f" else "")
        if (target == null) {
            // A null target yields a fixed update-needed message instead of any event text.
            val strMarkdown = LocaleController.getString(R.string.rubinoNewEventNeedToUpdate)
            spannableEvent = SpannableString(strMarkdown)
            return
        }
        when {
            target == EventTargetEnum.General || type == null -> {
                // Plain text with no name spans; a null general text becomes an empty string.
                spannableEvent = SpannableString(getGenarlText() ?: "")
            }
            target == EventTargetEnum.Post || target == EventTargetEnum.Comment || target == EventTargetEnum.Profile -> {
                var ss: SpannableString = SpannableString("")
                // aggregated_count wins over the list size: with 3 profiles and aggregated_count
                // 10, count is 10. Only when aggregated_count is null does the count become the
                // list size, or 0 without profiles.
                var count = aggregated_count ?: (profiles?.size ?: 0)
                if (!profiles.isNullOrEmpty()) {
                    val firstName = profiles!![0].usernameOrNameString ?: ""
                    ss = SpanHelper.makeBoldSpanWithColor(firstName, Theme.getColor(Theme.key_rubinoBlackColor))
                    // The span covers the whole name and carries the profile and its track_id, so
                    // the name can act on that profile.
                    ss.setSpan(RubinoUsernameSpan(Theme.getColor(Theme.key_rubinoBlackColor), firstName, profiles!![0], profiles!![0].track_id), 0, firstName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    ssbUsernames = SpannableStringBuilder(ss)
                    // At most two names are shown, the rest is summed up as a count
                    val shownCount = profiles!!.size.coerceAtMost(2)
                    for (i in 1 until shownCount) {
                        val name = profiles!![i].usernameOrNameString ?: ""
                        ssbUsernames.append(" " + LocaleController.getString("and", R.string.and) + " ")
                        val span = SpanHelper.makeBoldSpanWithColor(name, Theme.getColor(Theme.key_rubinoBlackColor))
                        span.setSpan(RubinoUsernameSpan(Theme.getColor(Theme.key_rubinoBlackColor), name, profiles!![i], profiles!![i].track_id), 0, name.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        ssbUsernames.append(span)
                    }
                    // With 3 profiles and count 10, shownCount is 2 and the tail reads "and 8
                    // more_others". With no aggregated_count, the same list gives count 3 and a
                    // tail of 1.
                    if (count > shownCount) {
                        ssbUsernames.append(" " + LocaleController.getString("and", R.string.and) + " ")
                        ssbUsernames.append(NumberUtils.toCuteStringWithKOrM(count - shownCount) + " " + LocaleController.getString("more_others", R.string.more_others))
                    }
                } else {
                    // Without profiles there are no clickable spans, only a count phrase. If
                    // aggregated_count is also null, ssbUsernames stays empty.
                    if (aggregated_count != null) {
                        ssbUsernames = SpannableStringBuilder(LocaleController.formatString("rubino_people", R.string.rubino_people, NumberUtils.toCuteStringWithKOrM(aggregated_count!!)))
                    }
                }
                when {
                    type == EventTypeEnum.ProfileAdminWaiting -> {
                        ssb.append(LocaleController.formatString("event_admin_waiting", R.string.event_admin_waiting, ssbUsernames))
                    }
                    type == EventTypeEnum.ProfileAdminAccepted -> {
                        if (adminAcceptedLocally) {
                            ssb.append(LocaleController.formatString("event_admin_accepted_owner", R.string.event_admin_accepted_owner, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_admin_accepted", R.string.event_admin_accepted, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.ProfileAdminDenied -> {
                        ssb.append(LocaleController.formatString("event_admin_denied", R.string.event_admin_denied, ssbUsernames))
                    }
                    type == EventTypeEnum.ProfileAdminRemoved -> {
                        ssb.append(LocaleController.formatString("event_admin_removed", R.string.event_admin_removed, ssbUsernames))
                    }
                    type == EventTypeEnum.MessageReceiverWaiting -> {
                        ssb.append(LocaleController.formatString("event_message_waiting", R.string.event_message_waiting, ssbUsernames))
                    }
                    type == EventTypeEnum.MessageReceiverAccepted -> {
                        if (messageAcceptedLocally) {
                            ssb.append(LocaleController.formatString("event_message_accepted_owner", R.string.event_message_accepted_owner, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_message_accepted", R.string.event_message_accepted, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.MessageReceiverDenied -> {
                        ssb.append(LocaleController.formatString("event_message_denied", R.string.event_message_denied, ssbUsernames))
                    }
                    type == EventTypeEnum.MessageReceiverRemoved -> {
                        ssb.append(LocaleController.formatString("event_message_receiver_removed", R.string.event_message_removed, ssbUsernames))
                    }
                    // A Like on a Profile target matches neither branch, so nothing is appended
                    // and the text stays empty apart from the optional right-to-left mark.
                    type == EventTypeEnum.Like -> {
                        if (target == EventTargetEnum.Post) {
                            // A count of 0, when there are no profiles and no aggregated_count,
                            // also takes the singular wording.
                            if (count <= 1) {
                                ssb.append(LocaleController.formatString("event_liked_post", R.string.event_liked_post, ssbUsernames))
                            } else {
                                ssb.append(LocaleController.formatString("event_like_post_many", R.string.event_like_post_many, ssbUsernames))
                            }
                        } else if (target == EventTargetEnum.Comment) {
                            if (count <= 1) {
                                ssb.append(LocaleController.formatString("event_liked_comment", R.string.event_liked_comment, ssbUsernames))
                            } else {
                                ssb.append(LocaleController.formatString("event_like_comment_many", R.string.event_like_comment_many, ssbUsernames))
                            }
                        }
                    }
                    type == EventTypeEnum.PostComment -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_commented_verb", R.string.event_commented_verb, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_many_commented_verb", R.string.event_many_commented_verb, ssbUsernames))
                        }
                        val commentData = comment_data
                        if (commentData != null) {
                            var commentBody = commentData.content
                            if (commentBody != null) {
                                // Bodies longer than 150 characters are cut to 150 plus "...", so
                                // a 200-character comment shows 153. Mention and hashtag spans are
                                // added to the cut snippet, which follows ": ".
                                if (commentBody.length > 150) {
                                    commentBody = commentBody.take(150) + "..."
                                }
                                val ssComment = SpannableString(commentBody)
                                Rubino.addMentionAndHashtags(ssComment, null)
                                ssb.append(": ")
                                ssb.append(ssComment)
                            }
                        }
                    }
                    type == EventTypeEnum.Reply -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_replied_verb", R.string.event_replied_verb, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_replied_verb_many", R.string.event_replied_verb_many, ssbUsernames))
                        }
                        val commentData = comment_data
                        if (commentData != null) {
                            var commentBody = commentData.content
                            if (commentBody != null) {
                                // Same 150-character cut and mention handling as for PostComment.
                                if (commentBody.length > 150) {
                                    commentBody = commentBody.take(150) + "..."
                                }
                                val ssComment = SpannableString(commentBody)
                                Rubino.addMentionAndHashtags(ssComment, null)
                                ssb.append(": ")
                                ssb.append(ssComment)
                            }
                        }
                    }
                    type == EventTypeEnum.FollowingYou -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_following_verb", R.string.event_following_verb, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_many_following_verb", R.string.event_many_following_verb, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.YouFollowing -> {
                        ssb.append(LocaleController.formatString("event_you_are_following", R.string.event_you_are_following, ssbUsernames))
                    }
                    type == EventTypeEnum.Request -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_requested_verb", R.string.event_requested_verb, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_many_requested_verb", R.string.event_many_requested_verb, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.Tag -> {
                        if (target == EventTargetEnum.Comment) {
                            if (count <= 1) {
                                ssb.append(LocaleController.formatString("event_tagged_comment", R.string.event_tagged_comment, ssbUsernames))
                            } else {
                                ssb.append(LocaleController.formatString("event_tagged_comment_many", R.string.event_tagged_comment_many, ssbUsernames))
                            }
                        } else {
                            if (count <= 1) {
                                ssb.append(LocaleController.formatString("event_tagged_post", R.string.event_tagged_post, ssbUsernames))
                            } else {
                                ssb.append(LocaleController.formatString("event_tagged_post_many", R.string.event_tagged_post_many, ssbUsernames))
                            }
                        }
                    }
                    type == EventTypeEnum.PostCollaboratorWaiting -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_collabed_verb", R.string.event_collabed_verb, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_many_collabed_verb", R.string.event_many_collabed_verb, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.PostCollaboratorDenied -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_collab_denied", R.string.event_collab_denied, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_collab_denied_many", R.string.event_collab_denied_many, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.PostCollaboratorAccepted -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_collab_accepted", R.string.event_collab_accepted, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_collab_accepted_many", R.string.event_collab_accepted_many, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.PostCollaboratorRemoved -> {
                        if (count <= 1) {
                            ssb.append(LocaleController.formatString("event_collab_removed", R.string.event_collab_removed, ssbUsernames))
                        } else {
                            ssb.append(LocaleController.formatString("event_collab_removed_many", R.string.event_collab_removed_many, ssbUsernames))
                        }
                    }
                    type == EventTypeEnum.General -> {
                        val text = getGenarlText()
                        if (text != null) {
                            ssb.append(text)
                        }
                    }
                }

                // Copy the username spans onto every place the names appear in the final text
                val usernameNew = ssbUsernames.toString()
                // An empty name string would match at every index, and since the search advances
                // by its length of zero it would never end, so the loop is skipped.
                var start = if (usernameNew.isEmpty()) -1 else ssb.indexOf(usernameNew)
                while (start >= 0) {
                    // Takes every span in the names (bold, colour and username) and shifts its
                    // offsets by start. For example, a span at 0..4 with names found at index 1
                    // lands at 1..5.
                    val sps = ssbUsernames.getSpans(0, ssbUsernames.length, Any::class.java)
                    for (s in sps) {
                        val obSs = s
                        ssb.setSpan(obSs, ssbUsernames.getSpanStart(s) + start, ssbUsernames.getSpanEnd(s) + start, ssbUsernames.getSpanFlags(s))
                    }
                    // Searches on past this match, so every later occurrence of the same text also
                    // gets the spans, including one inside an appended comment snippet.
                    start = ssb.indexOf(usernameNew, start + usernameNew.length)
                }

                // The builder is frozen into an immutable copy that getSpannableEvent returns from
                // now on.
                spannableEvent = SpannableString(ssb)
            }
        }
    }

    /**
     * Fills the time cache if it is empty, and always rebuilds the sentence even when one is
     * already cached.
     */
    fun makeData() {
        getSpannableTime()
        createSpannableEvent()
    }

    /**
     * Formats only when nothing is cached, event_time is set and an application activity exists;
     * otherwise it returns the current cache, possibly null. The label is a leading space,
     * preceded by a right-to-left mark in RTL, then the "ago" text in grey at 0.9 size. On an
     * exception it returns null without caching, so the next call tries again.
     */
    fun getSpannableTime(): SpannableString? {
        val eventTime = event_time
        if (spannableTime == null && eventTime != null && ApplicationLoader.applicationActivity != null) {
            try {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = eventTime * 1000
                spannableTime = SpanHelper.makeWithColorAndRelativeSize(((if (LocaleController.isRTL) "\u200f " else " ") + DateFormatUtils.getAgoTimeRubinoEvent(calendar.time)), Theme.getColor(Theme.key_rubinoGrayColor), 0.9f)
            } catch (e: Exception) {
                return null
            }
        }
        return spannableTime
    }

    /**
     * Only a Request changes; it becomes FollowingYou with the current time, so the rebuilt
     * sentence uses the following wording.
     */
    fun setRequestAccepted() {
        if (type != EventTypeEnum.Request) {
            return
        }
        type = EventTypeEnum.FollowingYou
        event_time = System.currentTimeMillis() / 1000
        spannableTime = null
        createSpannableEvent()
    }

    /**
     * A caller that wants the owner wording sets adminAcceptedLocally before this call, because
     * the rebuild here reads it.
     */
    fun setAdminAccepted() {
        if (type != EventTypeEnum.ProfileAdminWaiting) {
            return
        }
        type = EventTypeEnum.ProfileAdminAccepted
        event_time = System.currentTimeMillis() / 1000
        spannableTime = null
        createSpannableEvent()
    }

    /**
     * As with admin acceptance, messageAcceptedLocally must already be set for the rebuild to
     * choose the owner wording.
     */
    fun setMessageAccepted() {
        if (type != EventTypeEnum.MessageReceiverWaiting) {
            return
        }
        type = EventTypeEnum.MessageReceiverAccepted
        event_time = System.currentTimeMillis() / 1000
        spannableTime = null
        createSpannableEvent()
    }
}
