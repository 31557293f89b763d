package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.rbmain.a.R
import com.google.android.exoplayer2.SimpleExoPlayer
import ir.aaap.messengercore.LoadListener
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerHeartView
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput
import ir.jallavan.rubinonew.model.api.SetPostFeedbackOutput
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity
import ir.velsavan.iptv.helper.ToastiLikeSnack
import ir.velsavan.iptv.model.RubinoNewPostObject
import kotlin.math.abs
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.ViewHelper

class ReelCell(context: Context, private val callback: ReelCellDelegate?) : FrameLayout(context),
    NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {
    var postObject: RubinoNewPostObject? = null
    var photoViewerObject: PhotoViewerObject? = null

    var startPosition = 0L

    var exoPlayer: SimpleExoPlayer? = null

    var isSoundOn = false
    var videoWidth = 0
    var videoHeight = 0

    lateinit var runnable: Runnable
    var viewCountRunnable: Runnable? = null
    val myHandler = Handler()
    var refresh: Runnable? = null

    private val optionIv: ImageView by lazy { ImageView(context) }
    private val likeCountTv: TextView by lazy { TextView(context) }
    private val commentCountTv: TextView by lazy { TextView(context) }
    private val shareCountTv: TextView by lazy { TextView(context) }
    private val imageViewCamera: ImageView by lazy { ImageView(context) }

    var soundIv: ImageView = ImageView(context)
    var imageViewThumbnail: ImageView = ImageView(context)

    private val rbtvInfoCell: ReelInfoCell by lazy { ReelInfoCell(context, this) }

    private val debugText: TextView by lazy { TextView(context) }

    private var feedbackIsDone = false
    private var forcePause = false
    private var lockSpeed2x = false
    private var speed2x = false

    internal val captionBackground: View by lazy { View(context) }
    private val interestedLayout: LinearLayout by lazy { createInterestedLayout() }
    internal val playAgainIv: ImageView by lazy { ImageView(context) }
    private val pauseOverlay: LinearLayout by lazy { LinearLayout(context) }
    internal val soundToggleIv: ImageView by lazy { ImageView(context) }
    private var tapPaused = false
    private val SWIPE_THRESHOLD: Int
    private val FLING_THRESHOLD: Int
    private val SWIPE_VELOCITY_THRESHOLD: Int
    private var carouselItems: List<PhotoViewerObject> = emptyList()

    /**
     * Gesture detector owned by this cell only.
     */
    private var cellGDetector: GestureDetector? = null
    private var downConsumed = false

    private var heartView: PhotoViewerHeartView? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Reset for every new gesture, so a down that only released the 2x lock does not carry
            // over to the next touch.
            downConsumed = false
            // While the post is locked into 2x speed, the first finger-down only
            // releases the lock and is not handled as a tap.
            if (lockSpeed2x && speed2x) {
                downConsumed = true
                setSpeed2xLocked(false)
            }
        } else if (event.action == MotionEvent.ACTION_UP ||
            event.action == MotionEvent.ACTION_CANCEL
        ) {
            // The down of this gesture only released the locked 2x speed, so lifting or cancelling
            // restores normal speed and shows the hidden views again.
            if (downConsumed) {
                setPlayerSpeedNormal()
                hideViewsOnPausePlayer(false)
            }
        }
        cellGDetector?.onTouchEvent(event)
        // Always returning true keeps this view the target for the rest of the gesture, so MOVE
        // and UP keep reaching the gesture detector.
        return true
    }

    private fun likeByDoubleTap() {
        if (!rubinoCore.hasPermissionPostAction()) return
        heartView?.showHeart()
        // A double tap only ever likes. An already liked post shows the heart but stays liked.
        if (!likeIv.isShowingFilledState) updateLike()
    }

    private fun swipeByFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        isLandscape: Boolean,
    ) {
        // Without a start event there is no distance to measure, so the gesture is ignored.
        if (e1 == null) return
        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y
        // The larger axis decides the direction. Only a leftward horizontal fling is reported, and
        // it must pass both the distance and the velocity threshold.
        if (abs(diffX) > abs(diffY)) {
            if (isCarousel()) return
            if (abs(diffX) > FLING_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX < 0) callback?.onSwipeLeft(this)
            }
        } else if (isLandscape && diffY < 0 && abs(diffY) > FLING_THRESHOLD && speed2x) {
            setSpeed2xLocked(true)
        }
    }

    /**
     * Horizontal scroll is ignored on carousel cells, so the carousel handles its own swipe.
     */
    private fun swipeByScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        isLandscape: Boolean,
    ) {
        if (e1 == null) return

        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y
        if (abs(diffX) > abs(diffY)) {
            if (isCarousel()) return
            // A scroll needs no velocity, only SWIPE_THRESHOLD of leftward travel. The vertical
            // branch still uses FLING_THRESHOLD.
            if (abs(diffX) > SWIPE_THRESHOLD && diffX < 0) callback?.onSwipeLeft(this)
        } else if (isLandscape && diffY < 0 && abs(diffY) > FLING_THRESHOLD && speed2x) {
            setSpeed2xLocked(true)
        }
    }

    /**
     * A single tap collapses an expanded caption, otherwise toggles the tap pause of a video post.
     */
    private fun handleSingleTap(): Boolean {
        // A tap whose down released the 2x lock is swallowed, so it neither collapses the caption
        // nor pauses.
        if (downConsumed) return true
        if (rbtvInfoCell.getCaptionTextView().isExpanded) {
            rbtvInfoCell.toggleCaptionView()
            return true
        }
        if (!isVideoPost()) return true
        if (tapPaused) resumeFromTapPause() else pauseByTap()
        return true
    }

    private fun pauseByTap() {
        // The guard keeps a second tap from restarting the overlay animation. It also skips the
        // pause when no player exists yet.
        if (!tapPaused && exoPlayer != null) {
            tapPaused = true
            forcePause = true
            pausePlayer()
            updateSoundToggleIcon()
            fadeInPauseOverlay()
        }
    }

    fun resumeFromTapPause() {
        if (!tapPaused) return
        tapPaused = false
        forcePause = false
        fadeOutPauseOverlay()
        // With no player yet, playback is started from scratch. Otherwise the existing player
        // resumes.
        if (exoPlayer == null) tryToPlay() else resumeLastPlay()
    }

    /**
     * Unlike resumeFromTapPause, this does not restart playback, and it hides the overlay at once
     * with no fade.
     */
    fun clearTapPause() {
        // Resets the tap-pause state and hides the pause overlay.
        tapPaused = false
        forcePause = false
        pauseOverlay.animate().cancel()
        pauseOverlay.visibility = View.GONE
    }

    private fun fadeInPauseOverlay() {
        pauseOverlay.animate().cancel()
        // Each fade-in starts again from transparent and 85% scale. The cancel above drops a
        // running fade-out before its end action can hide the overlay.
        pauseOverlay.alpha = 0f
        pauseOverlay.scaleX = 0.85f
        pauseOverlay.scaleY = 0.85f
        pauseOverlay.visibility = View.VISIBLE
        pauseOverlay.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(140)
            .start()
    }

    private fun fadeOutPauseOverlay() {
        // An overlay that is already hidden is not animated again.
        if (pauseOverlay.visibility != View.VISIBLE) return
        pauseOverlay.animate().cancel()
        pauseOverlay.animate()
            .alpha(0f)
            .scaleX(0.85f)
            .scaleY(0.85f)
            .setDuration(120)
            .withEndAction {
                // The overlay goes GONE only when the fade finishes normally. A cancelled fade-out
                // leaves it visible.
                pauseOverlay.visibility = View.GONE
            }
            .start()
    }

    private fun updateSoundToggleIcon() {
        soundToggleIv.setImageResource(
            if (NewRubinoPostListActivity.isSoundOn) R.drawable.rubino_igtv_unmute
            else R.drawable.rubino_igtv_mute
        )
        soundToggleIv.setColorFilter(RBTVUtils.getTextColor())
    }

    private fun isVideoPost(): Boolean {
        // For a carousel, the media currently shown decides. Otherwise the type of the post's
        // first file decides, and a post with no files is not a video.
        currentMedia()?.let { return it.isVideo }
        return postObject?.post?.file_list
            ?.firstOrNull()?.file_type == RubinoFileTypeEnum.Video
    }

    // region callbacks
    interface ReelCellDelegate {
        fun onSwipeLeft(cell: ReelCell)
        fun onVideoEnded(cell: ReelCell)

        fun onDetached(cell: ReelCell)

        fun onCommentShow(cell: ReelCell)
        fun onCommentDismiss(cell: ReelCell)
        fun onBoostPostClick(reelClass: RubinoNewPostObject?)
    }
    // endregion

    // region custom methods
    /**
     * Resolve which carousel slot to display first: the slot holding photoViewerObject,
     * otherwise the currentIndex of the post's PhotoSlideObject when it is in range.
     */
    private fun resolveStartIndex(rubinoObject: RubinoNewPostObject): Int {
        // With no carousel items, slot 0 is used.
        if (carouselItems.isEmpty()) return 0
        val target = photoViewerObject
        if (target != null) {
            // The match is by identity, so an equal but distinct object is not found.
            val found = carouselItems.indexOfFirst { it === target }
            if (found >= 0) return found
        }
        val encoded = rubinoObject.photoSlideObject?.currentIndex ?: 0
        // A stored index outside the list falls back to 0. For example, with 3 items an index of 5
        // gives 0.
        return if (encoded in carouselItems.indices) encoded else 0
    }

    /**
     * A post with a single media item is not treated as a carousel.
     */
    private fun isCarousel(): Boolean = carouselItems.size > 1

    /**
     * Builds the "not interested" / "interested" feedback row.
     */
    private fun createInterestedLayout(): LinearLayout {
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.HORIZONTAL

        val lLYes = LinearLayout(context)
        lLYes.orientation = LinearLayout.HORIZONTAL
        lLYes.gravity = Gravity.CENTER
        lLYes.background = Theme.createRoundRectDrawable(16, Color.parseColor("#33FFFFFF"))

        val tvYes: TextView = ViewHelper.createTextView(context, 16, Theme.getColor(Theme.key_rubinoWhiteText), false)
        tvYes.gravity = Gravity.CENTER
        setShadowLayer(tvYes)
        tvYes.typeface = Theme.getRubinoTypeFaceRegular()
        tvYes.text = LocaleController.getString(R.string.rubino_interested)
        tvYes.setPadding(0, AndroidUtilities.dp(8f), 0, AndroidUtilities.dp(8f))

        val iYes = ImageView(context)
        iYes.setImageResource(R.drawable.ic_check)

        lLYes.addView(tvYes, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT))
        lLYes.addView(iYes, LayoutHelper.createLinear(24, 24, Gravity.CENTER))


        val lLNo = LinearLayout(context)
        lLNo.orientation = LinearLayout.HORIZONTAL
        lLNo.gravity = Gravity.CENTER
        lLNo.background = Theme.createRoundRectDrawable(16, Color.parseColor("#33FFFFFF"))

        val tvNo: TextView = ViewHelper.createTextView(context, 16, Theme.getColor(Theme.key_rubinoWhiteText), false)
        tvNo.gravity = Gravity.CENTER
        setShadowLayer(tvNo)
        tvNo.typeface = Theme.getRubinoTypeFaceRegular()
        tvNo.text = LocaleController.getString(R.string.rubino_not_interested)
        tvNo.setPadding(0, AndroidUtilities.dp(8f), 0, AndroidUtilities.dp(8f))

        val iNo = ImageView(context)
        iNo.setImageResource(R.drawable.msg_close)


        lLNo.addView(tvNo, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT))
        lLNo.addView(iNo, LayoutHelper.createLinear(24, 24, Gravity.CENTER))


        // "Not interested" sits on the left and "interested" on the right, with equal weight. The
        // 4 dp margin on each leaves an 8 dp gap between them.
        ll.addView(lLNo, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 0, 0, 4, 0))
        ll.addView(lLYes, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 4, 0, 0, 0))


        // Feedback is sent on finger-down rather than on click. Other events return false and are
        // not consumed.
        lLYes.setOnTouchListener { v: View, motionEvent: MotionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_DOWN) {


                val setPostFeedBack = SetPostFeedbackInput(
                    postObject?.post?.id,
                    postObject?.profileIDFromPost,
                    PostFeedbackButtonsEnum.Interested,
                    postObject?.post?.track_id
                )
                setPostFeedBack(setPostFeedBack)
                return@setOnTouchListener true
            } else {
                return@setOnTouchListener false
            }
        }

        lLNo.setOnTouchListener { v: View, motionEvent: MotionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_DOWN) {

                val setPostFeedBack = SetPostFeedbackInput(
                    postObject?.post?.id,
                    postObject?.profileIDFromPost,
                    PostFeedbackButtonsEnum.NotInterested,
                    postObject?.post?.track_id
                )

                setPostFeedBack(setPostFeedBack)
                return@setOnTouchListener true
            } else {
                return@setOnTouchListener false
            }
        }

        return ll
    }

    private fun setPostFeedBack(
        setPostFeedbackInput: SetPostFeedbackInput
    ) {
        // The row is hidden before the request finishes, so it stays hidden even when the request
        // fails.
        interestedLayout.visibility = View.GONE

        rubinoCore.setPostFeedback(
            setPostFeedbackInput,
            object : LoadListener<SetPostFeedbackOutput> {
                override fun onDidLoad(output: SetPostFeedbackOutput) {
                    // Set only when the server accepts the feedback.
                    feedbackIsDone = true

                    ToastiLikeSnack.showS(
                        context,
                        LocaleController.getString("rubinoFeedBackSent", R.string.rubinoFeedBackSent)
                    )

                    // Clearing the cached post's feedback buttons is best effort. Any failure in
                    // the lookup is ignored.
                    try {
                        val postIfExists = rubinoCore.getPostIfExists(setPostFeedbackInput.post_id)
                        postIfExists.feedbackButtons?.clear()
                    } catch (e: Exception) {
                    }

                }

                override fun onError(exception: Exception) {
                    ToastiLikeSnack.showS(
                        context,
                        LocaleController.getString(R.string.error_on_applying_changes)
                    )

                }
            }
        )
    }

    companion object {


        /**
         * A null view is ignored.
         */
        fun setShadowLayer(view: TextView?) {
            if(view == null)return
            view.setShadowLayer(
                AndroidUtilities.dpf2(2f),
                AndroidUtilities.dpf2(1f), AndroidUtilities.dpf2(1f),
                Color.parseColor("#80000000")
            )
        }

    }

    // endregion
}
