/*
 * Holds one post comment with its reply thread, plus display state: highlighted content,
 * like-count text and row positions for a list that shows the comment and then its replies.
 * setComment for server data, or setLocalComment for a comment the user just wrote, builds the
 * derived text and then calls updateRows. Every method that changes replyArray, isRepliesHidden or
 * hasContinueReply ends by calling updateRows, so row positions follow the data. Replies inserted
 * at index 0 of replyArray are shown last, because getReply and getReplyIndex map rows to the
 * array in reverse.
 */
package ir.jallavan.rubinonew.model

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils

import syviRel.ServiceLocator

import app.rbmain.a.R

import ir.jallavan.rghapp.components.RubinoUsernameSpan
import ir.jallavan.rubinonew.model.api.GetPostCommentsOutput
import ir.velsavan.iptv.fragment.rubino.RubinoController
import ir.velsavan.iptv.helper.DateFormatUtils
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.model.Rubino

import java.util.Calendar

import org.melriria.messenger.AccountInstance
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.UserConfig
import org.melriria.ui.ActionBar.Theme

data class RubinoPostCommentObject(
    var id: String? = null,
    var post_id: String? = null,
    val parent_id: String? = null,
    var create_date: Long? = null,
    var content: String? = null,
    val comment_statistics: CommentStatistics? = null,
    var comment_status: CommentStatus? = null,
    var author: RubinoProfileObject? = null,
    val top_replies: ArrayList<RubinoPostCommentObject>? = null,
    val top_likes: ArrayList<RubinoProfileObject>? = null,
    @Transient
    var contentSpannableString: SpannableString? = null,
    val MAX_CHAR: Int = 200,
    @Transient
    var isContentMoreThanMax: Boolean = false,
    private val MAX_LINE: Int = 2,
    var currentAccount: Int = UserConfig.selectedAccount,
    var isReply: Boolean = false,

    var isLocal: Boolean = false,

    @Transient
    private var dateString: String? = null,
    @Transient
    var likeCountString: String? = null,

    //for reply
    var maxIdReply: String? = null,
    var replyLoadingRow: Int = 0,
    var replyArrayStartRow: Int = 0,
    var replyArrayEndRow: Int = 0,
    var replyHideRow: Int = 0,
    var itemCount: Int = 0,
    var isRepliesHidden: Boolean = false,
    @Transient
    var replyArray: ArrayList<RubinoPostCommentObject>? = ArrayList(),
    var hasContinueReply: Boolean = false,
    var rnd: Int = 0,
    var isReplyLoading: Boolean = false
) {

    /**
     * Splits on CRLF, CR or LF and drops trailing empty pieces. For example, "a\nb\n\n" splits
     * into four pieces and counts as 2, while "\n\n" counts as 0.
     */
    private fun countLines(str: String): Int {
        if (str.isEmpty()) {
            return 0
        }
        val lines = str.split("\r\n|\r|\n".toRegex()).toTypedArray()
        var actualLines = lines.size
        for (i in lines.indices.reversed()) {
            if (lines[i].isEmpty()) --actualLines else break
        }
        return actualLines
    }

    /**
     * hasContinueReply is true when reply_count is positive and differs from the number of top
     * replies. For example, reply_count 5 with 2 top replies gives true, and so does a null
     * top_replies list. updateRows then calls setComment on each top reply.
     */
    fun setComment(currentAccount: Int) {
        this.currentAccount = currentAccount
        isLocal = false
        createContent()
        createLikeCountString()
        createProfile()
        hasContinueReply =
            (comment_statistics?.reply_count != null && comment_statistics?.reply_count!! > 0 && comment_statistics?.reply_count != top_replies?.size)
        updateRows()

    }

    fun isHidden(): Boolean {
        return comment_status?.is_hidden ?: false
    }

    /**
     * A profile cached in rubinoCore replaces author, so later reads of author see the cached
     * copy.
     */
    fun getProfileTryFromMap(): RubinoProfileObject? {
        val rubinoCore = ServiceLocator.getInstance(currentAccount).rubinoCore
        val profileFromMap = rubinoCore.getProfileFromMap(author?.id)
        if (profileFromMap != null) {
            author = profileFromMap
            return profileFromMap
        }
        return author
    }

    /**
     * Row 0 is always the comment itself. replyArrayEndRow is one past the last reply row, and
     * unused rows stay -1. For example, with 2 top replies, an empty replyArray and no more to
     * load: start 1, end 3, hide row 3, itemCount 4. When hidden: itemCount 2 and loading row 1.
     */
    fun updateRows() {
        replyLoadingRow = -1
        replyArrayStartRow = -1
        replyArrayEndRow = -1
        replyHideRow = -1
        itemCount = 1
        if (isRepliesHidden) {
            itemCount++
            replyLoadingRow = itemCount - 1
        } else {
            if (top_replies?.isNotEmpty() == true) {
                for (i in 0 until top_replies.size) {
                    val replyComment = top_replies[i]
                    replyComment.setComment(currentAccount)
                    replyComment.isReply = true
                    // A top reply is appended only while replyArray is shorter than top_replies,
                    // so repeated calls do not grow the array.
                    if (replyArray!!.size < top_replies.size) {
                        replyArray!!.add(top_replies[i])
                    }
                }
                if (replyArray != null) {
                    replyArrayStartRow = itemCount
                    // The reply rows span the larger of the two list sizes.
                    if (replyArray!!.size <= top_replies.size) itemCount += top_replies.size else itemCount += replyArray!!.size
                    replyArrayEndRow = itemCount
                    if (!hasContinueReply) {
                        replyHideRow = itemCount
                        itemCount++
                    }
                }
            } else {
                if (replyArray != null && replyArray!!.size > 0) {
                    replyArrayStartRow = itemCount
                    itemCount += replyArray!!.size
                    replyArrayEndRow = itemCount
                    if (!hasContinueReply) {
                        replyHideRow = itemCount
                        itemCount++
                    }
                }
            }
            // The loading row comes after the reply rows and takes the place of the hide row.
            if (hasContinueReply) {
                replyLoadingRow = itemCount
                itemCount++
            }
        }
    }


    private fun createContent() {
        contentSpannableString = getTextWithHashtagSpan(content)
        checkContentLineAndChar()
    }

    /**
     * like_count is abbreviated with K or M, converted to Persian digits and followed by the
     * localized like label.
     */
    fun createLikeCountString() {
        likeCountString =
            NumberUtils.toPersian(NumberUtils.toCuteStringWithKOrM("" + comment_statistics?.like_count) + " ") +
                    LocaleController.getString(R.string.rubinoLike)
    }

    private fun createProfile() {
    }

    /**
     * The result is the username, a space, then the text. The username span is set only when an
     * application activity exists, and it covers characters 0 to the username length. Mentions,
     * hashtags and links are added afterwards over the whole string.
     */
    fun getNameAndTextWithHashtagSpan(text: String?): SpannableString? {
        if (author != null && author!!.usernameSpannableString == null) {
            author!!.createUsernameSpan()
        }
        val username = if (author != null && author!!.username != null) author!!.username else ""
        val s = SpannableString(TextUtils.concat(username, " $text"))
        if (ApplicationLoader.applicationActivity != null) {
            s.setSpan(
                RubinoUsernameSpan(
                    Theme.getColor(Theme.key_rubinoBlackColor),
                    username,
                    author,
                    author?.track_id
                ), 0, username?.length ?: 0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        Rubino.addMentionAndHashtags(s, null)
        Rubino.addLink(s)
        return s
    }

    /**
     * A verified name gets three trailing spaces instead of one. The verify image span then covers
     * only the middle space (username.length+1 to +2), leaving a gap on each side. No spans are
     * added for a blank username.
     */
    fun getNameWithVerifySpan(): SpannableString? {
        val profile = getProfileTryFromMap()
        val isVerified: Boolean
        val text = StringBuilder()
        isVerified = profile != null && profile.is_verified == true
        val username = if (author != null && author!!.username != null) author!!.username else ""
        text.append(username)
        if (isVerified) {
            text.append("   ")
        } else {
            text.append(" ")
        }
        val s = SpannableString(text.toString())
        if (ApplicationLoader.applicationActivity != null && !username.isNullOrBlank()) {
            s.setSpan(
                RubinoUsernameSpan(
                    Theme.getColor(Theme.key_rubinoBlackColor),
                    username,
                    author,
                    author?.track_id
                ), 0, username.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            if (isVerified) {
                val span = RubinoController.getInstance(currentAccount).getImageSpanVerifyOrSale(
                    isVerified,
                    false,
                    false,
                    16,
                    0
                )
                if (span != null) {
                    s.setSpan(
                        span,
                        username.length + 1,
                        username.length + 2,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        return s
    }

    private fun getTextWithHashtagSpan(text: String?): SpannableString {
        val s = SpannableString(text)
        Rubino.addMentionAndHashtags(s, null)
        return s
    }

    /**
     * The character limit is checked first. Line count is checked only for content of 200
     * characters or fewer. For example, 150 characters over 3 lines still sets
     * isContentMoreThanMax, since 3 > MAX_LINE.
     */
    private fun checkContentLineAndChar() {
        if (content != null) {
            if (content!!.length > MAX_CHAR) {
                isContentMoreThanMax = true
                return
            }
            if (countLines(content!!) > MAX_LINE) {
                isContentMoreThanMax = true
            }
        }
    }


    /**
     * create_date is in seconds and is multiplied by 1000 for Calendar. A null date uses time 0.
     * Any exception yields an empty string, and the result is cached in dateString.
     */
    fun getPersianDate(): String? {
        try {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = if (create_date != null) create_date!! * 1000 else 0
            dateString = DateFormatUtils.getAgoTimeRubino(calendar.time)
        } catch (e: Exception) {
            dateString = ""
        }
        return dateString
    }

    /**
     * A local reply has no server id yet, so it is matched by rnd; other replies are matched by
     * id. The match is removed from both replyArray and top_replies.
     */
    fun deleteReply(toDelete: RubinoPostCommentObject) {
        // delete from replyArray
        // updateRows
        if (replyArray != null) {
            val removeReply = replyArray!!.firstOrNull { it ->
                if (toDelete.isLocal)
                    it.rnd == toDelete.rnd
                else
                    it.id == toDelete.id
            }
            if (removeReply != null) {
                replyArray!!.remove(removeReply)
                top_replies?.remove(removeReply)
            }
        }

        updateRows()
    }

    /**
     * next_start_id is stored as the cursor for the next reply page. A null output or a null
     * has_continue sets hasContinueReply to false.
     */
    fun onReplyLoaded(getPostCommentsOutput: GetPostCommentsOutput?) {
        maxIdReply = getPostCommentsOutput?.next_start_id
        hasContinueReply = getPostCommentsOutput?.has_continue == true
        updateRows()
    }

    /**
     * The server copy takes the local reply's slot only if that slot was above index 0. A match at
     * index 0, or no match, inserts at index 0. If the array was empty at that point, the new id
     * becomes maxIdReply.
     */
    fun replaceLocalReply(toDelete: RubinoPostCommentObject, toAdd: RubinoPostCommentObject) {
        if (replyArray != null) {
            var index = -1
            val removeReply = replyArray!!.firstOrNull { it ->
                if (toDelete.isLocal)
                    it.rnd == toDelete.rnd
                else
                    it.id == toDelete.id
            }
            if (removeReply != null) {
                index = replyArray!!.indexOf(removeReply)
                replyArray!!.remove(removeReply)
            }

            if (index > 0) {
                replyArray!!.add(index, toAdd)
            } else {
                if (replyArray!!.size == 0) {
                    maxIdReply = toAdd.id
                }
                replyArray!!.add(0, toAdd)
            }
            updateRows()
        }
    }

    /**
     * Adding to a hidden thread first clears the loaded replies and unhides it. Since the array is
     * then empty, hasContinueReply becomes true whenever reply_count is positive.
     */
    fun addTopReplyArray(reply: RubinoPostCommentObject) {
        reply.isReply = true
        if (isRepliesHidden) {
            replyArray?.clear()
            hasContinueReply =
                replyArray!!.size < comment_statistics?.reply_count!!
            isRepliesHidden = false
        }
        // is empty
        if (replyArray?.size == 0) {
            // The first reply in an empty array becomes the paging cursor.
            maxIdReply = reply.id
        }
        replyArray?.add(0, reply)
        updateRows()
    }

    /**
     * For example, reply_count 7 with 3 loaded replies gives 4. A null count or null array gives
     * 0.
     */
    fun getNotLoadedReplyCount(): Int {
        val replyCount = comment_statistics?.reply_count
        if (replyCount != null && replyArray != null) {
            return replyCount - replyArray!!.size
        }
        return 0
    }


    /**
     * position is counted from replyArrayStartRow, and the array is read from its end. For
     * example, with 3 replies, position 2 returns index 0.
     */
    fun getReply(position: Int): RubinoPostCommentObject? {
        if (replyArray == null || replyArray!!.size == 0) return null
        return replyArray!![replyArray!!.size - position - 1]
    }

    /**
     * This inverts getReply. With 3 replies and start row 1, index 0 maps to row 3. An item not in
     * the array gives index -1, so the result is size + start row. A hidden thread answers with
     * its loading row.
     */
    fun getReplyIndex(item: RubinoPostCommentObject): Int {
        if (replyArray == null || replyArray!!.size == 0) return -1
        if (isRepliesHidden) return replyLoadingRow
        val index = replyArray!!.indexOf(item)
        return ((replyArray!!.size - 1) - index) + replyArrayStartRow
    }

    /**
     * The author is built from the current account's profile, and rnd is the key for later
     * deleteReply or replaceLocalReply. hasContinueReply is forced false because a new comment has
     * no replies.
     */
    fun setLocalComment(currentAccount: Int, content: String, rnd: Int) {
        this.content = content
        val myCurrentProfile =
            AccountInstance.getInstance(currentAccount).rubinoCore.myCurrentProfile
        this.author = RubinoProfileObject().apply {
            this.id = myCurrentProfile.id
        }
        this.author?.username = myCurrentProfile.username
        this.author?.thumbnail_avatar_url = myCurrentProfile.thumbnail_avatar_url
        this.isLocal = true
        this.rnd = rnd
        createContent()
        createLikeCountString()
        hasContinueReply = false
        updateRows()

    }

    /**
     * Local replies without an id all map to null and collapse into a single entry of the set.
     */
    fun getReplyArrayIds(): Set<String?> {
        if (replyArray != null) {
            return replyArray!!.map { it.id }.toSet()
        }
        return setOf()
    }
}
