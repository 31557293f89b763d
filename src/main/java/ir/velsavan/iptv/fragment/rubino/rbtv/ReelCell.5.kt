package ir.velsavan.iptv.fragment.rubino.rbtv

import android.view.View
import android.widget.FrameLayout
import syviRel.ServiceLocator
import app.rbmain.a.R
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum
import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.api.PostActionEnum
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput
import ir.jallavan.rubinonew.ui.RubinoProfilesBottomSheet
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.model.Rubino
import ir.velsavan.iptv.model.RubinoNewPostObject
import java.util.ArrayList
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.ActionBar.Theme

class ReelCell : FrameLayout, NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {

    lateinit var alert: RubinoBottomUpAlert
    lateinit var items: ArrayList<Rubino.AlertItem>
    private var postObject: RubinoNewPostObject? = null
    private val callback: ReelCellDelegate?

    private fun setLikeComment() {
        // All three counters are cleared first, so a reused cell never keeps the previous post's
        // numbers in a branch that only changes visibility.
        getLikeCountTv().text = ""
        getShareCountTv().text = ""
        getCommentCountTv().text = ""

        // first init default likes count
        if (postObject?.post?.post_statistics == null)
            // The "Likes" label replaces the number when statistics or like_count are missing,
            // when the count is zero, or when the owner hid it. The owner still sees the number of
            // their own post.
            getLikeCountTv().text = "Likes"
        else if (postObject?.post?.post_statistics?.like_count == null || postObject?.post?.post_statistics?.like_count == 0L) {
            getLikeCountTv().text = "Likes"
        } else if (postObject?.post?.settings?.hide_like_count == true && postObject?.isMyPost() != true) {
            getLikeCountTv().text = "Likes"
        } else
            getLikeCountTv().text = NumberUtils.toCuteStringWithKOrMEnglish(postObject?.post?.post_statistics?.like_count!!.toInt())

        getLikeCountTv().setOnClickListener {
            onLikeCountClicked()
        }

        // The share count is shown only when allowed and positive. INVISIBLE keeps its space in
        // the layout so the neighbouring views do not shift.
        if (postObject?.canShowShareCountPost() == true) {
            val shareCount = postObject?.post?.post_statistics?.share_count ?: 0
            if (shareCount > 0) {
                getShareCountTv().text = NumberUtils.toCuteStringWithKOrMEnglish(shareCount)
                getShareCountTv().visibility = View.VISIBLE
            } else {
                getShareCountTv().visibility = View.INVISIBLE
            }
        } else {
            getShareCountTv().visibility = View.INVISIBLE
        }

        if (postObject?.canShowComments() == true) {
            getShareCountTv().text = NumberUtils.toCuteStringWithKOrMEnglish(postObject?.post?.post_statistics?.share_count ?: 0)
            getCommentCountTv().visibility = View.VISIBLE
            getCommentIv().visibility = View.VISIBLE
        } else {
            getCommentCountTv().visibility = View.GONE
            getCommentIv().visibility = View.GONE
        }

        // When statistics exist, this block overrides the visibility set just above. The icon
        // stays visible with comments on, but a zero count hides the number. Without statistics,
        // the earlier branch alone decides.
        if (postObject?.post?.post_statistics != null) {
            if (postObject?.canShowComments() == true) {
                getCommentIv().visibility = View.VISIBLE
                getCommentCountTv().text = NumberUtils.toCuteStringWithKOrMEnglish(postObject?.post?.post_statistics!!.comment_count ?: 0)
                if ((postObject?.post?.post_statistics!!.comment_count ?: 0) > 0) {
                    getCommentCountTv().visibility = View.VISIBLE
                } else {
                    getCommentCountTv().visibility = View.INVISIBLE
                }
            } else {
                getCommentCountTv().visibility = View.INVISIBLE
                getCommentIv().visibility = View.GONE
            }
        }
    }

    private fun updateLike() {
        if (postObject == null) {
            return
        }
        if (postObject?.post == null) {
            return
        }
        // The action is chosen from the icon's current filled state, so this must run before
        // updateIcon below changes that state.
        ServiceLocator.getInstance(UserConfig.selectedAccount).getRubinoCore().onLikePostClick(null, postObject, if (getLikeIv().isShowingFilledState) PostActionEnum.Unlike else PostActionEnum.Like)
        val post: PostObject = postObject?.post ?: return
        // The icon is then redrawn from relation_status. If is_liked is null, the icon is left as
        // it was.
        val isLiked: Boolean? = post.relation_status?.is_liked()
        if (isLiked != null) {
            getLikeIv().updateIcon(isLiked, true)
        }
        if (post.post_statistics == null) {
            getLikeCountTv().text = "Likes"
        } else if (post.post_statistics!!.like_count == null) {
            getLikeCountTv().text = "Likes"
        } else if (post.post_statistics!!.like_count == 0L) {
            getLikeCountTv().text = "Likes"
        } else if (post.settings.hide_like_count && postObject?.isMyPost() != true) {
            getLikeCountTv().text = "Likes"
        } else {
            getLikeCountTv().text = NumberUtils.toCuteStringWithKOrMEnglish(post.post_statistics!!.like_count!!.toInt())
        }
    }

    /**
     * Opens the likers sheet only when statistics and like_count are present. A zero count still
     * opens it.
     */
    fun onLikeCountClicked() {
        if (postObject == null) {
            return
        }
        if (postObject?.post == null) return
        if (postObject?.post?.post_statistics == null) {
            return
        } else if (postObject?.post?.post_statistics?.like_count != null) {
            val fragment = RubinoProfilesBottomSheet(context, false, 0, postObject!!)
            if (ApplicationLoader.applicationActivity != null) {
                ApplicationLoader.applicationActivity.lastFragment.showDialog(fragment)
            }
        }
    }

    private var stopAutoScroll: Boolean = false
    private var currentAccount: Int = 0

    fun onMenuClick() {

        if (postObject?.post == null)
            return

        // The alert and its item list are reused on every open, so they are emptied and the
        // adapter notified before the menu is rebuilt.
        items.clear()
        alert.listAdapter?.notifyDataSetChanged()

        // auto scroll stays paused while the menu is open
        stopAutoScroll = true
        val icon = if (postObject?.isBookmarked() == true) R.drawable.rubino_save_filled_24 else R.drawable.rubino_save_outline_24
        // Save keeps the menu open. QR, boost, delete and feedback dismiss it before acting.
        val saveButton = Rubino.AlertIconButtonItem(LocaleController.getString(R.string.save), icon) { item ->
            if (postObject?.post != null) {
                getRubinoCore().onBookmarkPostClick(
                    null,
                    postObject, null,
                    if (postObject?.isBookmarked() == true) PostActionEnum.Unbookmark else PostActionEnum.Bookmark
                )
            }
        }
        val qrButton = Rubino.AlertIconButtonItem(LocaleController.getString(R.string.QrCode), R.drawable.msg_qrcode) { item ->
            if (postObject?.post != null) {
                alert.dismiss()
                getRubinoCore().shareOrCopyPost(postObject, false, false, true)
            }
        }
        val buttons = ArrayList<Rubino.AlertIconButtonItem>()
        buttons.add(saveButton)
        buttons.add(qrButton)
        items.add(Rubino.AlertIconButtonsList(buttons))

        items.add(Rubino.DividerItem())

        // Boost needs both the post's can_boost flag and the account's permission to add posts.
        val canBoost: Boolean = postObject?.post?.can_boost == true
        if (canBoost && getRubinoCore().hasPermissionAddPost()) {
            items.add(Rubino.AlertTextIconItem(
                LocaleController.getString("rubinoBoostPost", R.string.rubinoBoostPost),
                R.drawable.ic_rubino_boost_post,
                Theme.getColor(Theme.key_rubinoBlueBackground)
            ) {
                alert.dismiss()
                callback?.onBoostPostClick(postObject)
            })
        }
        // postObject is non-null here because a null post returned early above. Owners with
        // edit/delete permission get delete and edit. Others with action permission get report and
        // feedback. Anyone else gets neither group.
        if (postObject!!.isMyPost() && getRubinoCore().hasPermissionEditOrDeletePost()) {
            items.add(Rubino.AlertTextIconItem(
                LocaleController.getString("rubinoDeletePost", R.string.rubinoDeletePost),
                R.drawable.ic_rubino_trash_bin,
                Theme.getColor(Theme.key_color_red)
            ) {
                alert.dismiss();
                showDeletePostDialog();
            })
            items.add(Rubino.AlertTextIconItem(LocaleController.getString(R.string.rubinoEditPost), R.drawable.ic_rubino_edit_post) {
                getRubinoCore().onEditPostClick(ApplicationLoader.applicationActivity.lastFragment, postObject)
            })
        } else if (!postObject!!.isMyPost() && getRubinoCore().hasPermissionPostAction()) {
            items.add(Rubino.AlertTextIconItem(
                LocaleController.getString(R.string.rubinoReport),
                R.drawable.rubino_report,
                Theme.getColor(Theme.key_color_red)
            ) {
                // The report dialog opens without dismissing this menu.
                val fragment2 = RubinoBottomUpAlert.createReportPost(postObject, currentAccount)

                ApplicationLoader.applicationActivity.lastFragment.showDialog(fragment2)
            })
            items.add(Rubino.AlertTextIconItem(LocaleController.getString(R.string.rubino_interested), R.drawable.ic_eye) {
                alert.dismiss()
                setPostFeedBack(
                    SetPostFeedbackInput(
                        postObject?.post?.id,
                        postObject?.getProfileIDFromPost(),
                        PostFeedbackButtonsEnum.Interested,
                        postObject?.post?.track_id
                    )
                )
            })
            items.add(Rubino.AlertTextIconItem(
                LocaleController.getString(R.string.rubino_not_interested),
                R.drawable.ic_rubino_settings_hide_post_statistics,
            ) {
                alert.dismiss()
                setPostFeedBack(
                    SetPostFeedbackInput(
                        postObject?.post?.id,
                        postObject?.getProfileIDFromPost(),
                        PostFeedbackButtonsEnum.NotInterested,
                        postObject?.post?.track_id
                    )
                )
            })
        }


        // Copy and share are added for every post, regardless of ownership or permissions.
        items.add(Rubino.AlertTextIconItem(LocaleController.getString(R.string.rubinoCopyPost), R.drawable.rubino_link_copy) { item ->
            getRubinoCore().shareOrCopyPost(postObject, true, false, false)
        })
        items.add(Rubino.AlertTextIconItem(LocaleController.getString("rubinoShare", R.string.rubinoShare), R.drawable.rubino_share) { item ->
            getRubinoCore().shareOrCopyPost(postObject, false, false, false)
        })

        // Auto scroll resumes only through this dismiss listener, which clears the flag set when
        // the menu opened.
        alert.setOnDismissListener { dialog -> stopAutoScroll = false }
        alert.listAdapter?.notifyDataSetChanged()

        if (ApplicationLoader.applicationActivity != null) {
            ApplicationLoader.applicationActivity.lastFragment
                .showDialog(alert)
        }
    }

    /**
     * Callbacks through which the cell hands video end, detach, boost, comment sheet and swipe
     * events to its owner. The callback may be null, and boost is called with a safe call.
     */
    interface ReelCellDelegate {
        fun onVideoEnded(postRubinoCell: ReelCell)
        fun onDetached(postRubinoCell: ReelCell)
        fun onBoostPostClick(postObject: RubinoNewPostObject?)

        fun onCommentShow(postRubinoCell: ReelCell)

        fun onCommentDismiss(postRubinoCell: ReelCell)

        fun onSwipeLeft(postRubinoCell: ReelCell)
    }
}
