package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.util.SparseArray
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.rbmain.a.R
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rubinonew.model.CollaboratorStatus
import ir.velsavan.iptv.UIView.CollaboratorAvatarView
import ir.velsavan.iptv.UIView.ExpandableTextView
import ir.velsavan.iptv.UIView.InsStoryAvatarView
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert
import ir.velsavan.iptv.helper.GlideHelper
import ir.velsavan.iptv.helper.StoryController
import ir.velsavan.iptv.model.Rubino
import ir.velsavan.iptv.model.RubinoNewPostObject
import ir.velsavan.iptv.presenter.MainClickHandler
import java.util.concurrent.TimeUnit
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.Components.LayoutHelper

// This file holds one section of the ReelCell class: its carousel pager adapter,
// its info panel with the profile, caption, location and collaborator views,
// and the notification handling for bookmarked posts. The members it calls
// but does not declare are listed below; they are defined in other sections.
//   private fun getRbtvInfoCell(): ReelInfoCell
//   private fun isCarousel(): Boolean
//   fun onTouchEvent(event: MotionEvent): Boolean
//   private fun mediaHeight(): Float
//   private fun movePlayerToMediaContainer()
//   fun setStoryStatus()
//   fun openStoryIfExist()
class ReelCell(context: Context, private val hasFollowButton: Boolean) : FrameLayout(context), NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {
    private var currentAccount = UserConfig.selectedAccount
    private lateinit var items: java.util.ArrayList<Rubino.AlertItem>
    private lateinit var alert: RubinoBottomUpAlert

    companion object {
        /**
         * Gives the text a 2dp shadow offset 1dp right and down, in half-transparent black, so it
         * stays readable over bright media.
         */
        fun setShadowLayer(view: TextView?) {
            view?.setShadowLayer(
                AndroidUtilities.dpf2(2f), AndroidUtilities.dpf2(1f),
                AndroidUtilities.dpf2(1f), Color.parseColor("#80000000")
            )
        }
    }

    fun updateFollowButton(follow: Boolean) {
        getRbtvInfoCell().updateFollowButton(follow)
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.rubinoBookmarkPostChanged) {
            val isBookmarked: Boolean = args[1] as Boolean
            // Assumes items backs alert.listAdapter with at least as many entries as the adapter
            // reports. args[1] carries the new bookmark flag, and only the first button of each
            // icon-button row takes the filled or outline save icon.
            for (i in 0 until alert.listAdapter.getItemCount()) {
                val item = items[i]
                if (item is Rubino.AlertIconButtonsList) {
                    item.buttonItems[0].iconId = if (isBookmarked) R.drawable.rubino_save_filled_24 else R.drawable.rubino_save_outline_24
                    alert.listAdapter.notifyItemChanged(i)
                }
            }
        }
    }

    interface ReelCellDelegate {
        fun onBoostPostClick(post: RubinoNewPostObject)
        fun onVideoEnded(cell: ReelCell)
        fun onCommentShow(cell: ReelCell)
        fun onCommentDismiss(cell: ReelCell)
        fun onSwipeLeft(cell: ReelCell)
        fun onDetached(cell: ReelCell)
    }

    private var playerView: PlayerView? = null
    private lateinit var carouselItems: List<PhotoViewerObject>
    /**
     * Maps a pager position to its live page frame. Entries are added in instantiateItem and
     * removed in destroyItem.
     */
    private val pageContainers = SparseArray<FrameLayout>()

    private inner class MediaPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            // Reports no pages outside carousel mode. This also keeps the lateinit carouselItems
            // from being read before it is set.
            return if (isCarousel()) carouselItems.size else 0
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val frameLayout = FrameLayout(context)
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            val gestureDetector = GestureDetector(context, outsideVideoGestureListener)
            // Always consumes the touch, so the gesture detector sees the whole event sequence and
            // nothing below the image reacts.
            imageView.setOnTouchListener { _, event ->
                if (event != null) {
                    gestureDetector.onTouchEvent(event)
                }
                true
            }
            frameLayout.addView(
                imageView, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT.toFloat(), mediaHeight(),
                    Gravity.CENTER
                )
            )
            // A position past the end yields null, so Glide gets a null path and only the
            // background colour placeholder is drawn. The image object's path is preferred over
            // the item's own path.
            val photoObject = carouselItems.getOrNull(position)
            GlideHelper.loadWithColorPlaceHolderFitCenter(context, imageView, photoObject?.imageObject?.filePath ?: photoObject?.filePath, RBTVUtils.getBackgroundColor())
            container.addView(frameLayout)
            pageContainers.put(position, frameLayout)
            return frameLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            val frameLayout = any as View
            // The PlayerView is shared across pages. It is moved back to the media container
            // before this page is removed, so it is not detached along with a discarded page.
            if (playerView != null && playerView?.getParent() === frameLayout) {
                movePlayerToMediaContainer()
            }
            container.removeView(frameLayout)
            // Only drop the entry if it still maps to this exact frame, since another page may
            // have been stored under the same position since.
            if (pageContainers.get(position) === frameLayout) {
                pageContainers.remove(position)
            }
        }

        // POSITION_NONE makes every page count as changed, so notifyDataSetChanged rebuilds all
        // pages from the current carouselItems.
        override fun getItemPosition(any: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    private val outsideVideoGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Claims the gesture from its first event so taps and double taps can be recognised.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // A single tap is handled as a click on the media container.
            mediaContainer.performClick()
            return true
        }

        // In a carousel, double tap falls through to the default, which returns false. Otherwise
        // it is passed to playerTouched, but only when a player exists.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (isCarousel()) {
                return super.onDoubleTap(e)
            }
            if (playerView != null) {
                playerTouched(e, true)
                return true
            }
            return false
        }
    }

    /**
     * Info panel stacked vertically: a header row with either the creator or the collaborators,
     * then the scrollable caption, then the location row.
     */
    class ReelInfoCell(context: Context, val hasFollowButton: Boolean) : FrameLayout(context) {

        var currentAccount = UserConfig.selectedAccount

        private var captionStaticLayout: StaticLayout? = null
        val captionPaddingInDp = 28f

        private val userImageView by lazy {
            InsStoryAvatarView(context).apply {
                setImageDrawable(resources.getDrawable(R.drawable.rubino_profile_placeholder))
            }
        }

        val collaboratorAvatarView by lazy {
            CollaboratorAvatarView(context).apply {
            }
        }

        val profileNameTextView by lazy {
            TextView(context).apply {
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
            }
        }

        val followTextView by lazy {
            TextView(context).apply {

                gravity = Gravity.CENTER
                textSize = 14f
                setPadding(AndroidUtilities.dp(8f), 0, AndroidUtilities.dp(8f), 0)
            }
        }

        val collabProfilesTextView by lazy {
            TextView(context).apply {
                setSingleLine()
                gravity = Gravity.CENTER
                ellipsize = TextUtils.TruncateAt.END
                setLinkTextColor(Color.WHITE)
            }
        }

        val captionTextView by lazy {
            ExpandableTextView(context).apply {
                setPadding(0, AndroidUtilities.dp(4f), captionPaddingInDp.toInt(), AndroidUtilities.dp(4f))
            }
        }
        val locationIv by lazy {
            ImageView(context).apply {

            }
        }
        val locationTv by lazy {
            TextView(context).apply {

            }
        }
        private val locationLl by lazy { createLocationLayout() }

        private val scrollView by lazy {
            ScrollView(context)
        }
        private val descriptionLl by lazy { initDescriptionView() }

        private val mainLl: LinearLayout
        private val topLinearLayout: LinearLayout

        init {
            mainLl = LinearLayout(context)
            userImageView.setImageDrawable(resources.getDrawable(R.drawable.rubino_profile_placeholder))
            topLinearLayout = initTopLinearLayout()
            mainLl.orientation = LinearLayout.VERTICAL
            // The 28dp right margin lines up with captionPaddingInDp, which is also used as the
            // location row's right inset.
            mainLl.addView(topLinearLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 0, 0, 28, 0))
            mainLl.addView(descriptionLl, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0f, 2f, 0f, 0f))
            mainLl.addView(locationLl, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0f, 8f, captionPaddingInDp, 0f))
            addView(
                mainLl, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT
                )
            )
        }

        var hideRunnable: Runnable? = null

        private var currentPostObject: RubinoNewPostObject? = null

        private fun createLocationLayout(): LinearLayout {
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL

                addView(locationIv, LayoutHelper.createLinear(24, 24))

                // setPadding takes pixels, unlike the dp sizes passed to LayoutHelper here.
                locationIv.setPadding(0, 4, 0, 4)
                addView(locationTv, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 4, 0, 0, 0))
            }
        }

        private fun initDescriptionView(): LinearLayout {
            scrollView.isVerticalScrollBarEnabled = false
            scrollView.isHorizontalScrollBarEnabled = false
            // Creating descriptionLl also places captionTextView inside scrollView, so the caption
            // scrolls instead of growing the panel.
            scrollView.addView(captionTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
            }
        }

        fun toggleCaptionView() {
            captionTextView.toggleCaptionView()
        }

        private var disposable: DisposableObserver<*>? = null

        /**
         * Does anything only when the post has a profile and its creator has unseen stories. Any
         * earlier pending story load is disposed first, so only one is in flight.
         */
        private val onStoryClicked = View.OnClickListener {
            if (currentPostObject != null) {
                if (currentPostObject?.getProfileTryFromMap() == null) return@OnClickListener
                if (StoryController.getInstance(currentAccount).getProfileStoriesStatus(currentPostObject?.getPost()?.getCreator()?.getId()) == StoryController.ProfileStoryStatusEnum.NotSeenStory) {
                    if (ApplicationLoader.applicationActivity == null) return@OnClickListener
                    disposable?.dispose()
                    // If story ids are already known, the story opens at once. Otherwise it is
                    // loaded first.
                    val list = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(currentPostObject?.getProfileTryFromMap()?.createOldProfile(), null, false)
                    if (list != null) {
                        openStoryIfExist()
                    } else {
                        userImageView.setStatus(InsStoryAvatarView.Status.LOADING)
                        // Each result refreshes the avatar status on the main thread, then waits
                        // 10 ms before opening the story. An error resets the status away from
                        // LOADING.
                        disposable = StoryController.getInstance(currentAccount).getProfileStoriesObservable(currentPostObject?.getProfileTryFromMap()?.createOldProfile())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext { setStoryStatus() }
                                .delay(10, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(object : DisposableObserver<Any>() {
                                    override fun onNext(t: Any) {
                                        openStoryIfExist()
                                    }

                                    override fun onError(e: Throwable) {
                                        setStoryStatus()
                                    }

                                    override fun onComplete() {
                                    }
                                })
                        // Added to the activity's composite so the request is disposed with the
                        // activity. The value was assigned just above, so it is non-null here.
                        ApplicationLoader.applicationActivity.mainCompositeDisposable.add(disposable!!)
                    }
                }
            }
        }

        private var onUserClicked: OnClickListener = object : OnClickListener {
            override fun onClick(view: View) {
                MainClickHandler().onRubinoProfileClick(currentPostObject?.getProfileTryFromMap(), currentPostObject?.getPost()?.getCreator()?.getTrack_id(), true)
            }
        }

        private fun initTopLinearLayout(): LinearLayout {
            return LinearLayout(context).apply {

                orientation = LinearLayout.HORIZONTAL

                addView(userImageView, LayoutHelper.createLinear(42, 42))

                addView(profileNameTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 42, Gravity.CENTER_VERTICAL, 8, 0, 8, 0))

                addView(followTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 42, Gravity.CENTER_VERTICAL, 8, 0, 8, 0))

                addView(collaboratorAvatarView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT))

                addView(collabProfilesTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 42, Gravity.CENTER_VERTICAL, 8, 0, 8, 0))
            }
        }

        /**
         * Exactly one of the two header sets is visible: the creator's avatar, name and follow
         * button, or the collaborator avatars and names.
         */
        fun setCollabs() {
            var collaborators = currentPostObject?.getCollaborators(CollaboratorStatus.Accepted)
            if (collaborators.isNullOrEmpty()) {
                userImageView.setVisibility(View.VISIBLE)
                profileNameTextView.setVisibility(View.VISIBLE)
                followTextView.setVisibility(View.VISIBLE)
                collaboratorAvatarView.setVisibility(View.GONE)
                collabProfilesTextView.setVisibility(View.GONE)
            } else {
                userImageView.setVisibility(View.GONE)
                profileNameTextView.setVisibility(View.GONE)
                followTextView.setVisibility(View.GONE)
                collaboratorAvatarView.setVisibility(View.VISIBLE)
                collabProfilesTextView.setVisibility(View.VISIBLE)

                // The creator's thumbnail goes first when present, otherwise null. The first
                // accepted collaborator's thumbnail always goes second.
                var collabHasTrack = !currentPostObject?.getPost()?.getCreator()?.getThumbnail_avatar_url().isNullOrEmpty()
                if (collabHasTrack) {
                    collaboratorAvatarView.setAvatars(currentPostObject?.getPost()?.getCreator()?.getThumbnail_avatar_url(), collaborators.get(0).getThumbnail_avatar_url())
                } else {
                    collaboratorAvatarView.setAvatars(null, collaborators.get(0).getThumbnail_avatar_url())
                }

                if (!currentPostObject?.getCollaborators(CollaboratorStatus.Accepted).isNullOrEmpty()) {
                    var spannable = SpannableStringBuilder()
                    // The accepting-collaborators text, followed by the post's source text on a
                    // new line when it is not null.
                    spannable.append(currentPostObject?.getCollabAcceptingSpannableString())
                    val sourceName = currentPostObject?.getPost()?.getSource_text()
                    if (sourceName != null) {
                        spannable.append('\n').append(sourceName)
                    }
                    collabProfilesTextView.text = spannable
                }

            }
        }

    }

}
