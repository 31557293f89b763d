/*
 * Builds and drives one full-screen reel: a rounded media block holding a single video or image,
 * or a swipeable carousel pager, plus side action buttons, a seek bar and an info cell with
 * avatar, caption and follow pill. setData binds a post and resets per-post state; tryToPlay and
 * playStream create or reuse a single ExoPlayer and feed it either a local file or a custom-scheme
 * URI. The player's state callbacks then switch the thumbnail, spinner, seek bar polling and
 * end-of-clip handoff. Touches pass through several gesture detectors that share the tap,
 * double-tap and swipe handling, while long presses on the video surface either pause playback or
 * play at 2x, and an upward drag locks 2x. In a carousel the one PlayerView is moved between page
 * frames, so a page change releases the player and playback starts again once the pager settles.
 */
package ir.velsavan.iptv.fragment.rubino.rbtv

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ReplacementSpan
import android.util.SparseArray
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.rbmain.a.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import ir.aaap.messengercore.LoadListener
import ir.iranlms.asemnavideoplayerlibrary.player.PlayerBaseFragment
import ir.jallavan.rghapp.rubinoPostSlider.AdaptiveLoadControl
import ir.jallavan.rghapp.rubinoPostSlider.FileLoaderRubinoPost
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerHeartView
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RGHAnimatedView
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rghapp.rubinoPostSlider.RubinoLoadMetrics
import ir.jallavan.rghapp.rubinoPostSlider.RubinoPerfLog
import ir.jallavan.rghapp.rubinoPostSlider.ScrollingPagerIndicator
import ir.jallavan.rubinonew.RubinoCore
import ir.jallavan.rubinonew.model.CollaboratorStatus
import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum
import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum
import ir.jallavan.rubinonew.model.api.PostActionEnum
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput
import ir.jallavan.rubinonew.model.api.SetPostFeedbackOutput
import ir.jallavan.rubinonew.ui.RubinoProfilesBottomSheet
import ir.jallavan.rubinonew.ui.RubinoSharePreview
import ir.jallavan.ui.ActionBar.RubinoCommentDialog
import ir.velsavan.iptv.UIView.CollaboratorAvatarView
import ir.velsavan.iptv.UIView.ExpandableTextView
import ir.velsavan.iptv.UIView.InsStoryAvatarView
import ir.velsavan.iptv.fragment.StoryFragment
import ir.velsavan.iptv.fragment.StorySeenFragment
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert
import ir.velsavan.iptv.fragment.rubino.RubinoController
import ir.velsavan.iptv.helper.GlideHelper
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.helper.SpanHelper
import ir.velsavan.iptv.helper.StoryController
import ir.velsavan.iptv.helper.ToastiLikeSnack
import ir.velsavan.iptv.logger.MyLog
import ir.velsavan.iptv.model.Rubino
import ir.velsavan.iptv.model.RubinoNewPostObject
import ir.velsavan.iptv.model.StoryListOfAProfileObject
import ir.velsavan.iptv.presenter.MainClickHandler
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import org.melriria.messenger.AccountInstance
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.AndroidUtilities.dp
import org.melriria.messenger.AndroidUtilities.dp2
import org.melriria.messenger.AndroidUtilities.dpf2
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.ActionBar.ActionBar
import org.melriria.ui.ActionBar.BaseFragment
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.ViewHelper
import syviRel.ServiceLocator

/**
 * Full-screen feed cell for one post: media (single video, image or carousel pager), overlays, an
 * info cell and gesture handling. It also implements NotificationCenter and RubinoAudioFocus
 * listeners.
 *
 * It plays one post's video, or steps through a carousel, with an ExoPlayer. It hides its overlays
 * on long press and comment mode, and reports the end of playback to the delegate. It reacts to
 * shared audio focus, and observes bookmark changes only while attached.
 */
@SuppressLint("ViewConstructor")
class ReelCell : FrameLayout, NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {

    /**
     * Host callbacks through which the cell hands video end, detach, boost, comment sheet and
     * swipe events to its owner. The cell holds this as nullable, so every call site must tolerate
     * a missing delegate; boost is called with a safe call on the nullable post.
     */
    interface ReelCellDelegate {
        /**
         * Called from the menu's boost item after the alert is dismissed, with the post as
         * currently bound, which may be null.
         */
        fun onBoostPostClick(postObject: RubinoNewPostObject?)

        /**
         * Called when either comment dialog closes; only the dialog opened from the icon also
         * restores the overlays.
         */
        fun onCommentDismiss(cell: ReelCell)

        /**
         * Called just before a comment dialog is shown, after auto-advance has been stopped for
         * this cell.
         */
        fun onCommentShow(cell: ReelCell)

        /**
         * Called from onDetachedFromWindow after the player is stopped and the tap pause is
         * cleared; the player instance is not released at that point.
         */
        fun onDetached(cell: ReelCell)

        /**
         * Reported at most once per touch gesture, keyed by the gesture's down time, when a mostly
         * horizontal leftward move passes the scroll or fling threshold on a post that is not a
         * carousel.
         */
        fun onSwipeLeft(cell: ReelCell)

        /**
         * Reported when playback ends with play still requested, auto-advance not stopped and no
         * later carousel page left to scroll to.
         */
        fun onVideoEnded(cell: ReelCell)
    }

    /**
     * Frame holding the seek bar, remaining-time label and 2x label; hidden with the other
     * overlays except while 2x speed is active.
     */
    private var seekBarContainer: ViewGroup? = null
    /**
     * Column of like, comment, share and menu buttons, shown and hidden by hideViewsOnPausePlayer.
     */
    private var toolsLayout: ViewGroup? = null
    /**
     * Label shown while 2x speed is active; its text switches between the plain and the locked
     * string.
     */
    private var textViewSpeed: TextView? = null
    /**
     * Created lazily by initExoPlayer and set back to null only by stopAndReleasePlayer, so a
     * non-null value is a live player; stopPlayer keeps the instance.
     */
    var exoPlayer: SimpleExoPlayer? = null
        private set
    /**
     * Resume offset used by the next tryToPlay; set by setData and reset to 0 on every carousel
     * page change.
     */
    private var startPosition: Long = 0
    /**
     * With lastStartPosition and lastPlayObject, holds the arguments of the latest playStream call
     * so onPlayerError can replay the same stream.
     */
    private var lastStreamUrl: String? = null
    private var lastStartPosition: Long = 0
    var postObject: RubinoNewPostObject? = null
        private set
    /**
     * Media shown for a single post; in a carousel selectPage replaces it with the chosen page's
     * item, and currentMedia reads the slide list instead.
     */
    private var photoViewerObject: PhotoViewerObject? = null
    /**
     * Media the player was last prepared with; playCurrentPage compares it by identity to decide
     * between resuming in place and preparing again.
     */
    private var lastPlayObject: PhotoViewerObject? = null
    /**
     * True while the user drags the seek bar, so the polling task stops overwriting the thumb
     * position.
     */
    private var seekBarStarted: Boolean = false
    /**
     * Seek bar position (0..1000) chosen before the duration was known; 0 means nothing pending,
     * and the state listener applies it once the player reports READY or IDLE.
     */
    private var seekToProgressPending = 0
    /**
     * Host delegate; null is accepted and every call goes through a safe call.
     */
    private val callback: ReelCellDelegate?
    private var isLongPressed = false
    /**
     * Readable from outside but only changed inside the cell; while true, long presses on the
     * player are ignored. Paused by a tap: releasing the touch must not resume playback.
     */
    var tapPaused = false
        private set
    /**
     * Point of the last long press; the surface's ACTION_MOVE measures the drag from here to
     * detect the upward lock gesture.
     */
    var startX = 0f
    var startY = 0f
    /**
     * Set on finger-down when that touch released a 2x lock; the tap handler then swallows the
     * tap, and the cell's release restores 1x and the overlays.
     */
    var downConsumed = false
    /**
     * Created in initOptionsVerticalLayout; on API 29 and up the bottom layout forwards raw touch
     * coordinates to it.
     */
    var sharePreview: RubinoSharePreview? = null
    /**
     * Set by onRubinoAudioFocusDuck; while true applyPlayerVolume plays at one fifth of the
     * requested volume.
     */
    private var ducking = false
    /**
     * Set once a feedback request succeeds, so hideViewsOnPausePlayer keeps the interested row
     * hidden; setData does not reset it.
     */
    private var feedbackIsDone = false
    /**
     * True after audio focus is lost; it forces volume 0 and makes updateAudioFocus return at once
     * until focus is gained again or setVolume runs.
     */
    private var focusMuted = false
    /**
     * Local copy of the shared NewRubinoPostListActivity.isSoundOn flag, refreshed on each
     * playStream and by setVolume.
     */
    private var isSoundOn = false
    /**
     * Mirrors the last hideViewsOnPausePlayer argument so setupCarousel keeps the dots hidden
     * while the overlays are hidden.
     */
    private var uiHidden = false
    /**
     * Counts the posted retries of tryToPlay while the current page's frame does not exist yet;
     * reset on each bind and page change.
     */
    private var hostRetries = 0
    /**
     * Counts replays after source errors; reset to 0 whenever the player reaches READY.
     */
    private var sourceErrorRetries = 0
    /**
     * Pending task that shows the spinner after one second of buffering; removed when any other
     * state arrives first.
     */
    private var showLoadingRunnable: Runnable? = null
    /**
     * Delayed callViewCount task; non-null while one is scheduled, so READY does not schedule a
     * second one for the same play.
     */
    private var viewCountRunnable: Runnable? = null

    /**
     * Its maximum is set to 1000 in the constructor, so progress is per-mille of the clip duration
     * everywhere in this cell.
     */
    val seekBar by lazy {
        SeekBar(context)
    }

    /**
     * Shows the remaining time written by the polling task; initBottomSeekbarLayout leaves it
     * GONE.
     */
    val textProgress by lazy {
        TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.RIGHT or Gravity.BOTTOM
            textSize = 11f
            setShadowLayer(1f, 1f, 1f, Color.parseColor("#80000000"))
        }
    }

    /**
     * Buffering spinner centred on the media; the state listener shows it only after a delay.
     */
    val progressBar by lazy {
        ProgressBar(context)
    }
    /**
     * Heart button; its isShowingFilledState decides whether a tap sends like or unlike.
     */
    private val likeIv by lazy {
        RGHAnimatedView(context)
    }
    private val commentIv by lazy {
        ImageView(context)
    }
    private val shareIv by lazy {
        ImageView(context)
    }
    private val optionIv by lazy {
        ImageView(context)
    }
    /**
     * On API 28 and up the three count labels use weight 300 of the default typeface; below that
     * the platform default weight stays.
     */
    private val likeCountTv by lazy {
        TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textSize = 12f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                typeface = Typeface.create(null, 300, false)
            }
            setShadowLayer(1f, 1f, 1f, Color.parseColor("#80000000"))
        }
    }
    private val commentCountTv by lazy {
        TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textSize = 12f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                typeface = Typeface.create(null, 300, false)
            }
            setShadowLayer(1f, 1f, 1f, Color.parseColor("#80000000"))
        }
    }
    private val shareCountTv by lazy {
        TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textSize = 12f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                typeface = Typeface.create(null, 300, false)
            }
            setShadowLayer(1f, 1f, 1f, Color.parseColor("#80000000"))
        }
    }
    private val imageViewCamera by lazy {
        ImageView(context)
    }
    /**
     * Captured at construction from the selected account and used for the core, notifications,
     * share preview and file loading; the like and comment paths read UserConfig.selectedAccount
     * directly instead.
     */
    var currentAccount =
        UserConfig.selectedAccount
    /**
     * Centre icon that fades in and out on mute changes; setData and detach reset it to invisible.
     */
    private var soundIv = ImageView(context)
    /**
     * Poster image under the player; its touch listener feeds imageViewGDetector and always
     * consumes the event.
     */
    private var imageViewThumbnail = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var videoWidth: Int =0 ;private var videoHeight: Int =0
    /**
     * Built on first use inside the constructor; takes the follow-button setting and account from
     * this cell.
     */
    private val rbtvInfoCell by lazy { ReelInfoCell(context,this) }
    /**
     * Load timing session: started in preparePlayer, fed by state and first-frame callbacks,
     * finished in stopAndReleasePlayer.
     */
    private val loadMetrics = RubinoLoadMetrics.Session()
    /**
     * Time of the latest playStream call; the first READY after it logs the latency once, guarded
     * by perfReadyLogged.
     */
    private var perfPlayRequestTime = 0L
    private var perfReadyLogged = false
    /**
     * While true the end of a clip neither advances the carousel nor reports onVideoEnded, and
     * tryToPlay leaves an already playing player alone; set by the comment and menu actions,
     * cleared when the menu closes and on attach.
     */
    private var stopAutoScroll: Boolean = false
    /**
     * Guards toggleCommentsMode so a repeated call with the same value does nothing.
     */
    private var isCommentsOpen: Boolean = false
    /**
     * Main-thread handler shared by seek bar polling, the spinner delay and the view-count tasks.
     */
    private val myHandler = Handler(Looper.getMainLooper())
    lateinit var runnable: Runnable
    /**
     * Polling task built by initCallBack; it reposts itself, and setData removes it before binding
     * another post.
     */
    private var refresh: Runnable? = null
    /**
     * speed2x is true while 2x plays; lockSpeed2x keeps 2x after the finger lifts.
     * setPlayerSpeedNormal clears both.
     */
    var lockSpeed2x: Boolean = false
    var speed2x: Boolean = false
    /**
     * Top-left label that stays GONE; setData and showProgress only clear its text.
     */
    private val debugText by lazy {
        TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 11f
            gravity = Gravity.START or Gravity.TOP
            setPadding(dp(6f), dp(4f), dp(6f), dp(4f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                typeface = Typeface.create(null, 500, false)
            }
            setShadowLayer(2f, 1f, 1f, Color.parseColor("#CC000000"))
            visibility = View.GONE
        }
    }
    /**
     * Bottom-to-top gradient from translucent black to clear; added GONE and hidden again on every
     * bind.
     */
    val captionBackground by lazy {
        View(context).apply {
            background =
                GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xAA000000.toInt(), 0xAA000000.toInt(), 0x00000000)
                )
            visibility = View.GONE
        }
    }
    /**
     * True while a tap or long-press pause holds playback: tryToPlay returns at once and the state
     * listener does not swap the player for the thumbnail.
     */
    var forcePause: Boolean =false
        private set

    private val interestedLayout by lazy { createInterestedLayout() }
    private val playAgainIv by lazy {
        ImageView(context).apply {
            setPadding(dp(7f), dp(7f), dp(7f), dp(7f))
            val bg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.WHITE) }
            background = android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#1BC9C9C9")), bg, null)
            visibility = View.GONE
        }
    }
    /**
     * Shows the mute or unmute icon chosen by updateSoundToggleIcon each time a tap pause starts.
     */
    private val soundToggleIv by lazy {
        ImageView(context).apply {
            setPadding(dp(7f), dp(7f), dp(7f), dp(7f))
            val bg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.WHITE) }
            background = android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#1BC9C9C9")), bg, null)
            visibility = View.GONE
        }
    }
    /**
     * Card shown on tap pause with the sound toggle and play-again button side by side;
     * fadeInPauseOverlay and fadeOutPauseOverlay animate it.
     */
    private val pauseOverlay by lazy {
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background =
                GradientDrawable().apply { setColor(0x14000000.toInt()); cornerRadius = 10f }
            setPadding(dp(12f), dp(16f), dp(12f), dp(16f))
            visibility = View.GONE
            addView(soundToggleIv, LinearLayout.LayoutParams(dp(38f), dp(38f)))
            val lp =
                LinearLayout.LayoutParams(dp(60f), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(12f), 0, dp(12f), 0)
                }
            addView(playAgainIv, lp)
        }
    }
    /**
     * Leftward scroll distance in pixels needed before a scroll reports a left swipe; a fling
     * instead needs FLING_THRESHOLD plus SWIPE_VELOCITY_THRESHOLD.
     */
    private val SWIPE_THRESHOLD = dp2(4f)
    /**
     * A finger move must exceed it before an upward swipe can lock 2x speed.
     */
    private val FLING_THRESHOLD = dp2(8f)
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for a
     * fling to count as a left swipe.
     */
    private val SWIPE_VELOCITY_THRESHOLD = dp2(1f)
    /**
     * Down time of the gesture that last reported a left swipe, so one gesture reports it once.
     */
    private var lastSwipeLeftDownTime = -1L

    internal var currentMediaRatioSize: Float =
        1f

    private val mediaPagerAdapter = MediaPagerAdapter()
    /**
     * Selected carousel page; it also indexes the post's file_list for the video URL and the seek
     * bar rules, and is 0 whenever the slide list is empty.
     */
    private var currentPageIndex = 0
    /**
     * Live page frames keyed by position, filled by instantiateItem and cleared on rebind;
     * movePlayerToPage looks up its target here.
     */
    private val pageContainers = SparseArray<FrameLayout>()

    /**
     * Slide list of the bound post; more than one entry switches the cell into carousel mode.
     */
    private var carouselItems: List<PhotoViewerObject> = emptyList()
    /**
     * True only inside setupCarousel, so the programmatic setCurrentItem there does not reach
     * selectPage and release the player.
     */
    private var bindingCarousel = false
    /**
     * Shared by the cell, the thumbnail and every carousel page: a tap clicks mediaContainer and
     * then collapses the caption or toggles pause, a double tap likes, and moves are checked as
     * swipes with the vertical 2x check turned off.
     */
    private val outsideVideoGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            mediaContainer.performClick()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return handleSingleTap()
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            likeByDoubleTap()
            return true
        }

        override fun onFling(event: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            swipeByFling(event, e2, velocityX, false)
            return super.onFling(event, e2, velocityX, velocityY)
        }

        override fun onScroll(event: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            swipeByScroll(event, e2, false)
            return super.onScroll(event, e2, distanceX, distanceY)
        }
    }

    private val mainLayoutContainer: FrameLayout
    /**
     * Rounded block whose children draw, bottom to top, as pager, thumbnail, player, caption
     * gradient, debug label, spinner, overlays, sound icon, pause overlay and heart.
     */
    internal val mediaContainer: FrameLayout
    /**
     * Gesture detector owned by this cell only.
     */
    private var cellGDetector: GestureDetector? = null
    private var imageViewGDetector: GestureDetector? = null
    /**
     * Detector for the video surface; unlike the shared listener it handles long press and passes
     * true so upward moves can lock 2x.
     */
    private var videoPlayerGDetector: GestureDetector? = null
    private var playerView: PlayerView? = null
    private val pagerIndicator: ScrollingPagerIndicator
    private val mediaPager: ViewPager
    /**
     * Holds the bottom tools and seek bar, the interested row and the camera button; hidden as a
     * whole while the comment sheet from the icon is open.
     */
    private val overlaysLayout: FrameLayout
    private var heartView: PhotoViewerHeartView? = null
    /**
     * All three hooks are null here, so the comment dialog's delegate calls do nothing and
     * onMentionText answers false.
     */
    private val dialogResources = object : ReelCellDialogResources {
        override val commentIsDone: ((rubinoNewPostObject: RubinoNewPostObject?) -> Unit)? = null

        override val onMentionText: ((username: String?) -> Boolean)? = null

        override val usernameClick: (() -> Unit)? = null
    }
    /**
     * Backing list of the shared menu alert; onMenuClick clears and refills it each time the menu
     * opens.
     */
    private var items = ArrayList<Rubino.AlertItem>()
    /**
     * Created once in the constructor around items and reused for every menu.
     */
    private lateinit var alert: RubinoBottomUpAlert
    /**
     * A source error is replayed while fewer than two retries were used, so a third consecutive
     * error before READY is left alone.
     */
    private val MAX_SOURCE_ERROR_RETRIES = 2

    companion object {
        // Rounded corner radius for the media block (px).
        internal val CORNER_RADIUS = dp(16f)

        /**
         * Adds a soft black drop shadow to the given label: radius 2dp, offset 1dp right and 1dp
         * down, black at alpha 0x80 (128 of 255), so the text stays readable over bright media. A
         * null view is ignored.
         */
        fun setShadowLayer(view: TextView?) {
            view?.setShadowLayer(
                dpf2(2f), dpf2(1f), dpf2(1f),
                Color.parseColor("#80000000")
            )
        }
    }

    /**
     * Passed to ReelInfoCell to decide whether a follow pill can appear.
     */
    val hasFollowButton: Boolean
    /**
     * When true the player does not repeat, so a clip's end reaches the ended handler; when false
     * it loops with REPEAT_MODE_ALL.
     */
    val autoScrollToNext: Boolean

    var currentObject: ReelObject? = null
    var onMuteUnmuteClicked : OnClickListener? = null

    /**
     * Builds the whole view tree once; setData later fills it for each post. Property initializers
     * run before this body, so postObject is still null here and the info cell's bottom margin
     * starts at 48 dp until setData recomputes it.
     */
    constructor(
        context: Context,
        hasFollowButton: Boolean,
        autoScrollToNext: Boolean,
        callback: ReelCellDelegate?
    ) : super(context) {
        this.hasFollowButton = hasFollowButton
        this.autoScrollToNext = autoScrollToNext
        this.callback = callback
        // Turned off so children may draw beyond this cell's bounds.
        clipChildren = false
        clipToPadding = false
        mainLayoutContainer = FrameLayout(context)
        mediaContainer = object : FrameLayout(context) {}


        // Full width, height from content, pinned to the top centre of the cell.
        mainLayoutContainer.addView(mediaContainer, LayoutHelper.createFrame(-1,-2,Gravity.CENTER_HORIZONTAL or Gravity.TOP))

        addView(
            mainLayoutContainer, LayoutHelper.createFrame(
                -1,
                -1
            )
        )
        mediaContainer.apply {
            // On API 21 and up the outline clips every child, the player surface included, to the
            // rounded rectangle, using the view's size at each query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, CORNER_RADIUS.toFloat())
                    }
                }
                clipToOutline = true
            }
        }

        // The cell and the thumbnail get separate detectors over one listener, so their gesture
        // tracking stays apart.
        cellGDetector = GestureDetector(context, outsideVideoGestureListener)
        imageViewGDetector = GestureDetector(context, outsideVideoGestureListener)
        videoPlayerGDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    return handleSingleTap()
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    likeByDoubleTap()
                    return true
                }

                override fun onFling(event: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    swipeByFling(event, e2, velocityX, true)
                    return super.onFling(event, e2, velocityX, velocityY)
                }

                override fun onScroll(event: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    swipeByScroll(event, e2, true)
                    return super.onScroll(event, e2, distanceX, distanceY)
                }

                override fun onLongPress(e: MotionEvent) {
                    // A tap pause owns playback, so a long press must neither pause nor speed it
                    // up meanwhile.
                    if (tapPaused) return
                    // Stops the parent from taking over the touch while the finger is held down.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    isLongPressed = true
                    startX = e.x
                    startY = e.y
                    // Middle half of the player pauses, the outer quarters play at 2x.
                    if (e.x >= (playerView?.width?.toFloat()
                            ?: AndroidUtilities.displaySize.x.toFloat()) / 4 &&
                        e.x <= ((playerView?.width?.toFloat()
                            ?: AndroidUtilities.displaySize.x.toFloat()) / 4) * 3
                    ) {
                        // Example: on a 1080 px wide player, presses from x 270 to x 810 pause and
                        // presses outside that band play at 2x; without a player view the screen
                        // width is used.
                        forcePause = true
                        pausePlayer()
                        hideViewsOnPausePlayer(true)
                    } else {
                        setPlayerSpeed2x()
                        hideViewsOnPausePlayer(true)
                    }

                    super.onLongPress(e)
                }
            })

        // The player never draws its own buffering indicator; the cell shows its spinner after a
        // delay instead.
        playerView = PlayerView(context).apply {
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        }

        this.setBackgroundColor(RBTVUtils.backgroundColor)
        playerView?.setBackgroundColor(RBTVUtils.backgroundColor)
        initEventListeners()


        // Always consumes touches so they do not pass to views behind the thumbnail.
        imageViewThumbnail.setOnTouchListener { _, event ->
            event?.let {
                imageViewGDetector?.onTouchEvent(it)
            }
            true
        }
        // Dots start hidden and appear only for carousels while the overlays are showing.
        pagerIndicator = ScrollingPagerIndicator(context ,5,6,true)
            .apply {
                setDotColor(0x80FFFFFF.toInt())
                setSelectedDotColor(Color.WHITE)
                visibility = View.GONE
            }

        mediaPager = ViewPager(context).apply {
            visibility = View.GONE
            // Keeps one page on each side instantiated, so a neighbour's frame often already
            // exists when the player moves there.
            offscreenPageLimit = 1
            adapter = mediaPagerAdapter
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    positionIdx: Int,
                    positionOffsetIdx: Float,
                    positionOffsetPixels: Int
                ) {
                    // Single posts have no pages; exceptions thrown by the indicator are ignored.
                    if (!isCarousel()) return
                    if (positionIdx >= carouselItems.size) return
                    try {
                        pagerIndicator.onPageScrolled(positionIdx, positionOffsetIdx)
                    } catch (e: Exception) {
                    }
                }

                override fun onPageSelected(position: Int) {
                    // Runs the page switch; during setupCarousel selectPage ignores it.
                    selectPage(position, false)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    if (!isCarousel()) return
                    // Video starts only after the pager settles; during any drag or settle the
                    // player is hidden and paused so it is never shown over the wrong page.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        playCurrentPage()
                    } else {
                        playerView?.visibility = View.INVISIBLE
                        pausePlayer()
                    }
                }
            })
        }

        // Add order sets drawing order, later children drawing above earlier ones.
        mediaContainer.addView(mediaPager, LayoutHelper.createFrame(-1, -1))
        mediaContainer.addView(imageViewThumbnail, LayoutHelper.createFrame(-1f, 300f, Gravity.CENTER))
        mediaContainer.addView(playerView, LayoutHelper.createFrame(-1f, -1f, Gravity.CENTER))
        mediaContainer.addView(captionBackground, LayoutHelper.createFrame(-1, -1))
        captionBackground.visibility = View.GONE
        mediaContainer.addView(debugText, LayoutHelper.createFrame(-1, -2))
        debugText.visibility = View.GONE
        mediaContainer.addView(progressBar, LayoutHelper.createFrame(-2, -2, Gravity.CENTER))
        progressBar.visibility = View.GONE

        overlaysLayout = FrameLayout(context)
        mediaContainer.addView(overlaysLayout, LayoutHelper.createFrame(-1, -1))
        // Leave extra room at the bottom when the post has feedback buttons.
        addView(rbtvInfoCell,
            LayoutHelper.createFrame(
                -1,
                -2f,
                Gravity.BOTTOM,
                12f,
                0f,
                28f,
                (if (postObject?.feedbackButtons.isNullOrEmpty()) 0f else 60f) + 48f
            )
        )
        addView(pagerIndicator, LayoutHelper.createFrame(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
        // Re-position dots whenever the info cell's layout changes.
        rbtvInfoCell.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateIndicatorPosition() }

        overlaysLayout.addView(
            initBottomLayout(),
            LayoutHelper.createFrame(
                -1,
                -2f,
                Gravity.BOTTOM,
                0f,
                0f,
                0f,
                16f
            )
        )
        overlaysLayout.addView(
            interestedLayout,
            LayoutHelper.createFrame(
                -1,
                -2f,
                Gravity.BOTTOM,
                16f,
                0f,
                12f,
                60f
            )
        )
        // Hidden until setData finds feedback buttons on the post.
        interestedLayout.visibility = View.GONE
        soundIv.run {
            background = context.resources.getDrawable(R.drawable.shape_circle_black_transparent)
            visibility = View.INVISIBLE
            setPadding(dp(13f), dp(13f), dp(13f), dp(13f))
            setColorFilter(RBTVUtils.textColor)
        }
        mediaContainer.addView(soundIv, LayoutHelper.createFrame(56, 56, Gravity.CENTER))
        mediaContainer.addView(pauseOverlay, LayoutHelper.createFrame(-2, -2, Gravity.CENTER))
        imageViewCamera.run {
            setImageResource(R.drawable.ic_reels_camera)
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
            // The camera button opens post creation through the main click handler.
            setOnClickListener { MainClickHandler.getInstance().addRubinoPost() }
        }
        overlaysLayout.addView(
            imageViewCamera,
            LayoutHelper.createFrame(
                40,
                40f,
                Gravity.TOP or if (LocaleController.isRTL) Gravity.LEFT else Gravity.RIGHT,
                0f,
                8f,
                8f,
                0f
            )
        )

        heartView = PhotoViewerHeartView(context)
        mediaContainer.addView(heartView, LayoutHelper.createFrame(64, 64, Gravity.CENTER))
        seekBar.apply {
            // From here on progress is per-mille: seeking, the start preset and polling all map
            // 0..1000 onto the duration.
            setMax(1000)
        }

        // Built once against the top fragment at construction; the list it shows is the shared
        // items field.
        alert =
            RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.lastFragment, null, items)
    }

    /**
     * Lets the host set or clear the long-press flag that the surface's release handling reads.
     */
    fun setLongPressed(isLongPressed: Boolean) {
        this.isLongPressed = isLongPressed
    }

    /**
     * Touches that reach the cell itself, outside the video surface, always return true so the
     * cell keeps the gesture; every event still reaches cellGDetector after the lock handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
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
            // A release that follows a lock-releasing down also drops to 1x and shows the overlays
            // again.
            if (downConsumed) {
                setPlayerSpeedNormal()
                hideViewsOnPausePlayer(false)
            }
        }
        cellGDetector?.onTouchEvent(event)
        return true
    }

    /**
     * A double tap never unlikes: the heart animates every time, but updateLike runs only while
     * the icon is not filled. Nothing happens without post-action permission.
     */
    private fun likeByDoubleTap() {
        if (!getRubinoCore().hasPermissionPostAction()) return
        heartView?.showHeart()
        if (!likeIv.isShowingFilledState) updateLike()
    }

    /**
     * The dominant direction decides. Example: dx -120 and dy 30 with enough speed reports
     * onSwipeLeft once for that down time; on a carousel horizontal moves are left to the pager.
     */
    private fun swipeByFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        isLandscape: Boolean,
    ) {
        if (e1 == null) return
        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y
        if (abs(diffX) > abs(diffY)) {
            if (isCarousel()) return
            if (abs(diffX) > FLING_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX < 0 && e1.downTime != lastSwipeLeftDownTime) {
                    lastSwipeLeftDownTime = e1.downTime
                    callback?.onSwipeLeft(this)
                }
            }
        } else if (isLandscape && diffY < 0 && abs(diffY) > FLING_THRESHOLD && speed2x) {
            // Only the video surface passes isLandscape true, and only an upward move while 2x is
            // already on locks it.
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
        // GestureDetector can supply no start event; then nothing is checked.
        if (e1 == null) return

        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y
        if (abs(diffX) > abs(diffY)) {
            if (isCarousel()) return
            // Scroll uses the smaller SWIPE_THRESHOLD and no velocity, so a slow leftward drag
            // reports the swipe before any fling; the down-time check keeps it to one report per
            // gesture.
            if (abs(diffX) > SWIPE_THRESHOLD && diffX < 0 && e1.downTime != lastSwipeLeftDownTime) {
                lastSwipeLeftDownTime = e1.downTime
                callback?.onSwipeLeft(this)
            }
        } else if (isLandscape && diffY < 0 && abs(diffY) > FLING_THRESHOLD && speed2x) {
            setSpeed2xLocked(true)
        }
    }

    /**
     * A single tap collapses an expanded caption, otherwise toggles the tap pause of a video post.
     */
    private fun handleSingleTap(): Boolean {
        // The down released a 2x lock, so the tap is consumed without pausing.
        if (downConsumed) return true
        if (rbtvInfoCell.captionTextView.isExpanded) {
            rbtvInfoCell.toggleCaptionView()
            return true
        }
        // Images and image pages ignore the tap once the caption check has passed.
        if (!isVideoPost()) return true
        if (tapPaused) resumeFromTapPause() else pauseByTap()
        return true
    }

    /**
     * Does nothing without a player. Sets both flags so tryToPlay and the long-press handler stay
     * off until resumeFromTapPause or clearTapPause runs.
     */
    private fun pauseByTap() {
        if (!tapPaused && exoPlayer != null) {
            tapPaused = true
            forcePause = true
            pausePlayer()
            updateSoundToggleIcon()
            fadeInPauseOverlay()
        }
    }

    /**
     * If the player was released meanwhile, for example by a page change, a fresh play starts;
     * otherwise the existing player resumes.
     */
    fun resumeFromTapPause() {
        if (!tapPaused) return
        tapPaused = false
        forcePause = false
        fadeOutPauseOverlay()
        if (exoPlayer == null) tryToPlay() else resumeLastPlay()
    }

    fun clearTapPause() {
        // Resets the tap-pause state and hides the pause overlay.
        tapPaused = false
        forcePause = false
        // Cancels any running fade, then hides at once with no animation.
        pauseOverlay.animate().cancel()
        pauseOverlay.visibility = View.GONE
    }

    /**
     * Restarts from transparent at 85% scale and grows to full size over 140 ms; a running fade is
     * cancelled first.
     */
    private fun fadeInPauseOverlay() {
        pauseOverlay.animate().cancel()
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

    /**
     * Returns early when the overlay is not showing; otherwise shrinks and fades over 120 ms and
     * sets GONE only when the animation ends.
     */
    private fun fadeOutPauseOverlay() {
        if (pauseOverlay.visibility != View.VISIBLE) return
        pauseOverlay.animate().cancel()
        pauseOverlay.animate()
            .alpha(0f)
            .scaleX(0.85f)
            .scaleY(0.85f)
            .setDuration(120)
            .withEndAction {
                pauseOverlay.visibility = View.GONE
            }
            .start()
    }

    /**
     * Reads the shared activity flag, not this cell's copy.
     */
    private fun updateSoundToggleIcon() {
        soundToggleIv.setImageResource(
            if (NewRubinoPostListActivity.isSoundOn) R.drawable.rubino_igtv_unmute
            else R.drawable.rubino_igtv_mute
        )
        soundToggleIv.setColorFilter(RBTVUtils.getTextColor())
    }

    /**
     * Uses the current page or single media when present, otherwise the type of the post's first
     * file.
     */
    private fun isVideoPost(): Boolean {
        currentMedia()?.let { return it.isVideo }
        return postObject?.post?.file_list
            ?.firstOrNull()?.file_type == RubinoFileTypeEnum.Video
    }

    // region custom methods
    /**
     * Resolve which carousel slot to display first: the slot holding photoViewerObject,
     * otherwise the currentIndex of the post's PhotoSlideObject when it is in range.
     */
    private fun resolveStartIndex(rubinoObject: RubinoNewPostObject): Int {
        if (carouselItems.isEmpty()) return 0
        val target = photoViewerObject
        if (target != null) {
            // Matching is by identity, so an equal but different object is not found. Example:
            // three slides, photoViewerObject absent and currentIndex 5 falls through to 0.
            val found = carouselItems.indexOfFirst { it === target }
            if (found >= 0) return found
        }
        val encoded = rubinoObject.photoSlideObject?.currentIndex ?: 0
        return if (encoded in carouselItems.indices) encoded else 0
    }

    /**
     * A single slide counts as a plain post.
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


        // lLNo is added first, so the not-interested button comes first in layout order; equal
        // weights split the width, with 4 dp gaps at the centre.
        ll.addView(lLNo, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 0, 0, 4, 0))
        ll.addView(lLYes, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 4, 0, 0, 0))


        // Feedback is sent on finger-down rather than on click; every other action returns false.
        lLYes.setOnTouchListener { v: View, motionEvent: MotionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_DOWN) {


                val setPostFeedBack = SetPostFeedbackInput(
                    postObject?.post?.id,
                    postObject?.getProfileIDFromPost(),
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
                    postObject?.getProfileIDFromPost(),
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

    /**
     * Hides the row before the request, so it stays hidden on error too. On success feedbackIsDone
     * keeps it hidden and the cached post's buttons are cleared, so later binds of that post skip
     * the row; lookup failures there are ignored.
     */
    private fun setPostFeedBack(
        setPostFeedbackInput: SetPostFeedbackInput
    ) {
        interestedLayout.visibility = View.GONE

        getRubinoCore().setPostFeedback(
            setPostFeedbackInput,
            object : LoadListener<SetPostFeedbackOutput> {
                override fun onDidLoad(output: SetPostFeedbackOutput) {
                    feedbackIsDone = true

                    ToastiLikeSnack.showS(
                        context,
                        LocaleController.getString("rubinoFeedBackSent", R.string.rubinoFeedBackSent)
                    )

                    try {
                        val postIfExists = getRubinoCore().getPostIfExists(setPostFeedbackInput.post_id)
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
    // endregion

    private fun initEventListeners() {

        likeIv.setOnClickListener {
            updateLike()
        }
        optionIv.setOnClickListener {
            onMenuClick()
        }

        // Opening from the icon stops auto-advance, tells the host, shows the full comment dialog
        // and hides the overlays until it closes.
        commentIv.setOnClickListener {
            MyLog.d("CommentClick", "Clicked")

            stopAutoScroll = true
            callback?.onCommentShow(this)
            val commentDialog = RubinoCommentDialog(UserConfig.selectedAccount, context, postObject, null, null, true)
            commentDialog.setDelegate(object : RubinoCommentDialog.RubinoCommentDialogDelegate {
                override fun commentIsDone(rubinoNewPostObject: RubinoNewPostObject?) {
                    val function = this@ReelCell.dialogResources.commentIsDone
                    if (function != null) {
                        function(rubinoNewPostObject)
                    }
                }

                override fun usernameClick() {
                    val function = this@ReelCell.dialogResources.usernameClick
                    if (function != null) {
                        function()
                    }
                }

                override fun onMentionText(username: String?): Boolean {
                    val function = this@ReelCell.dialogResources.onMentionText
                    if (function != null) {
                        return function(username)
                    }
                    return false
                }

            })

            (ApplicationLoader.applicationActivity.lastFragment.showDialog(commentDialog))
            commentDialog.setOnDismissListener {
                callback?.onCommentDismiss(this)
                // Show the overlays again once the comment sheet closes.
                toggleCommentsMode(false)
            }
            // Runs after showDialog, so the overlays hide once the sheet is up.
            toggleCommentsMode(true)
        }

        // The count opens the dialog through the shorter constructor with no delegate; overlays
        // stay visible and only the host hears about the dismiss.
        commentCountTv.setOnClickListener {
            stopAutoScroll = true
            callback?.onCommentShow(this)
            val commentDialog = RubinoCommentDialog(UserConfig.selectedAccount, context, postObject, null)
            (ApplicationLoader.applicationActivity.lastFragment.showDialog(commentDialog))
            commentDialog.setOnDismissListener {
                callback?.onCommentDismiss(this)
            }
        }
    }

    /**
     * Hides the overlays while the comment sheet is open and shows them
     * again when it closes.
     */
    private fun toggleCommentsMode(open: Boolean) {
        if (isCommentsOpen == open) return
        isCommentsOpen = open
        if (open) {
            overlaysLayout.visibility = GONE
        } else {
            overlaysLayout.visibility = VISIBLE
        }
    }

    private fun initBottomLayout(): LinearLayout {
        val lytBottom = LinearLayout(context)
        // On API 29 and up raw screen coordinates go to the share preview and its result says
        // whether the touch was consumed; without a preview nothing is consumed.
        lytBottom.setOnTouchListener{ view: View?, motionEvent: MotionEvent ->
            val sp = sharePreview
            Build.VERSION.SDK_INT >= 29 && sp != null && sp.processTouch(motionEvent.getRawX(0).toInt(), motionEvent.getRawY(0).toInt(), motionEvent.action)
        }

        lytBottom.orientation = LinearLayout.VERTICAL
        lytBottom.clipChildren = false
        lytBottom.clipToPadding = false

        toolsLayout = initOptionsVerticalLayout()
        // Tools sit right-aligned, 12 dp from the edge and 44 dp above the seek bar row.
        lytBottom.addView(toolsLayout, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT, 0, 0, 12, 44))

        seekBarContainer = initBottomSeekbarLayout()
        lytBottom.addView(seekBarContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))

        return lytBottom
    }

    /**
     * Shows or hides the overlays for long press and on rebind. Dots show only for carousels, and
     * the interested row only while feedback is not done and the post has buttons.
     */
    fun hideViewsOnPausePlayer(hide: Boolean) {
        val visibility = if (hide) GONE else VISIBLE

        uiHidden = hide
        pagerIndicator.visibility = if (hide || !isCarousel()) View.GONE else View.VISIBLE
        rbtvInfoCell.visibility = visibility
        if (feedbackIsDone) {
            interestedLayout?.visibility = GONE
        } else {
            if (postObject?.feedbackButtons.isNullOrEmpty())
                interestedLayout?.visibility = GONE
            else
                interestedLayout?.visibility = visibility

        }
        toolsLayout?.visibility = visibility
        imageViewCamera.visibility = visibility
        // The seek bar stays visible while playing at 2x speed.
        if (hide&&!speed2x)
            seekBarContainer?.visibility = GONE
        else
            seekBarContainer?.visibility = VISIBLE


    }

    /**
     * Creates the player only when none exists, then wires the view, seek bar and surface touches
     * and adds listeners. Its callers in playStream and preparePlayer run it only when exoPlayer
     * is null, so each player gets one set of listeners.
     */
    private fun initExoPlayer() {
        if (exoPlayer == null) {

            val trackSelector: DefaultTrackSelector = DefaultTrackSelector(context)

            val loadControl = AdaptiveLoadControl(2_000, 12_000, 4_000)

            exoPlayer = SimpleExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build()
            exoPlayer?.repeatMode = if (autoScrollToNext) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL

        }
        val player = exoPlayer

        player?.playWhenReady = true

        playerView?.let {
            it.player = exoPlayer

            it.useController = false

            // Scales the video to the view width and lets the height follow the aspect ratio.
            it.resizeMode = com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            it.setBackgroundColor(Color.TRANSPARENT)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val player = exoPlayer
                    if (player != null) {
                        val duration = player.duration
                        if (duration == C.TIME_UNSET) {
                            // Duration not known yet: keep the progress and seek
                            // once the player reports its state.
                            seekToProgressPending = progress
                        } else {
                            // Example: progress 250 on a 60000 ms clip seeks to 15000 ms.
                            player.seekTo((progress * duration / 1000).toInt().toLong())
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                seekBarStarted = true
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                seekBarStarted = false
            }

        })

        // Surface touches do not reach the cell's onTouchEvent; this handler feeds
        // videoPlayerGDetector and ends the long-press, lock and tap-pause states on release.
        playerView?.videoSurfaceView?.setOnTouchListener { _, event ->
            if (event != null) {
                videoPlayerGDetector?.onTouchEvent(event)
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    // Read before clearing so a long-press pause can be undone below.
                    val wasLongPressed = isLongPressed
                    isLongPressed = false
                    // A locked 2x outlives the release; only a later tap ends it.
                    if (lockSpeed2x && speed2x) {
                        return@setOnTouchListener true
                    }
                    if (tapPaused) {
                        // A tap paused playback: the release must not resume it
                        // or change the layout.
                        return@setOnTouchListener true
                    }
                    // Plain release: back to 1x, resume only a pause made by a long press, and
                    // show the overlays.
                    setPlayerSpeedNormal()
                    if (forcePause && wasLongPressed) {

                        resumePlayer()
                        forcePause = false

                    }
                    hideViewsOnPausePlayer(false)
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    downConsumed = false
                    if (lockSpeed2x && speed2x) {
                        // A tap on the surface releases an active speed lock.
                        downConsumed = true
                        setSpeed2xLocked(false)
                    }
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    // Example: a long press at y 900 dragged up to y 850 gives y -50; if that
                    // passes FLING_THRESHOLD while 2x is on, the speed locks.
                    val x = event.x - startX
                    val y = event.y - startY

                    if (abs(y) > abs(x) && y < 0 && abs(y) > FLING_THRESHOLD && speed2x) {
                        // Lock the 2x speed
                        setSpeed2xLocked(true)
                    }
                }
            }
            true
        }
        progressBar.visibility = GONE

        exoPlayer?.addListener(object : Player.EventListener {

            // Reason 0 is ExoPlayer's repeat transition, seen when a looping clip starts over: the
            // seek bar rewinds and a new view count is scheduled if the player is ready.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                if (reason == 0) {
                    viewCountRunnable = null
                    if (exoPlayer?.playbackState == Player.STATE_READY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            seekBar.setProgress(0, false)
                        else
                            seekBar.progress = 0

                        viewCountRunnable = Runnable { callViewCount(postObject) }

                        // The delay is 3 s for clips longer than three minutes, else 1 s; a 200000
                        // ms clip waits 3000 ms.
                        myHandler.postDelayed(viewCountRunnable!!, if (exoPlayer!!.duration > 3 * 60 * 1000) 3000L else 1000L)
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                cancelViewCount()

                // Retry the stream a limited number of times after a source error.
                if (error.type == ExoPlaybackException.TYPE_SOURCE
                    && sourceErrorRetries < MAX_SOURCE_ERROR_RETRIES) {
                    sourceErrorRetries++
                    playStream(lastPlayObject, lastStreamUrl, lastStartPosition)
                }
            }

            // ExoPlayer passes playWhenReady as the first argument, so isPlaying here means play
            // was requested, not that frames are moving.
            override fun onPlayerStateChanged(isPlaying: Boolean, playbackState: Int) {
                loadMetrics.onState(isPlaying, playbackState)
                updateAudioFocus()

                // The spinner appears only if buffering lasts one second; each new buffering state
                // restarts the wait.
                if (playbackState == Player.STATE_BUFFERING) {
                    if (showLoadingRunnable != null)
                        myHandler.removeCallbacks(showLoadingRunnable!!)

                    showLoadingRunnable = Runnable { progressBar.visibility = VISIBLE }

                    myHandler.postDelayed(showLoadingRunnable!!, 1000L)
                } else {
                    progressBar.visibility = GONE
                    if (showLoadingRunnable != null) {
                        myHandler.removeCallbacks(showLoadingRunnable!!)
                        showLoadingRunnable = null
                    }
                }

                // With play not requested and no forced pause, the thumbnail covers a single post
                // and the player is made transparent.
                if (!isPlaying && !forcePause) {
                    imageViewThumbnail.visibility = if (isCarousel()) GONE else VISIBLE
                    playerView?.apply {
                        alpha = 0.0f
                    }
                }

                if (playbackState == Player.STATE_READY) {
                    sourceErrorRetries = 0
                    if (!perfReadyLogged && perfPlayRequestTime > 0) {
                        perfReadyLogged = true
                        RubinoPerfLog.log(
                                "REELS READY   post=${postObject?.post?.id} latencyMs=${RubinoPerfLog.now() - perfPlayRequestTime}"
                        )
                    }
                    progressBar.visibility = GONE
                    if (isPlaying) {
                        playerView?.apply {
                            alpha = 1.0f
                        }
                        if (viewCountRunnable == null) {
                            viewCountRunnable = Runnable { callViewCount(postObject) }

                            myHandler.postDelayed(viewCountRunnable!!, if (exoPlayer!!.duration > 3 * 60 * 1000) 3000L else 1000L)
                        }
                    }

                    // Posted to the player view, so the thumbnail hides after the current message
                    // has finished.
                    playerView?.post {
                        imageViewThumbnail.visibility = GONE
                    }
                }

                // The pending seek uses the same per-mille mapping as the seek bar and is consumed
                // once.
                if ((playbackState == Player.STATE_READY || playbackState == Player.STATE_IDLE) && seekToProgressPending != 0) {
                    val seekTo = (exoPlayer!!.duration * seekToProgressPending / 1000).toInt()
                    exoPlayer!!.seekTo(seekTo.toLong())
                    seekToProgressPending = 0
                }
                // On a carousel with a later page the pager scrolls there and its idle callback
                // plays it; otherwise the host is told the clip ended.
                if (isPlaying && playbackState == Player.STATE_ENDED) {
                    viewCountRunnable = null
                    if (!stopAutoScroll) {
                        if (isCarousel() && currentPageIndex < carouselItems.size - 1) {
                            mediaPager.setCurrentItem(currentPageIndex + 1, true)
                        } else {
                            callback?.onVideoEnded(this@ReelCell)
                        }
                    }
                }
            }
        })
        exoPlayer?.addVideoListener(object : VideoListener {
            override fun onRenderedFirstFrame() {
                loadMetrics.onFirstFrame()
            }
        })
    }

    /**
     * Only logs the post id; it is run by the delayed view-count tasks.
     */
    private fun callViewCount(post: RubinoNewPostObject?) {
        MyLog.e("callViewCount", "postId ${post?.post?.id}")
    }

    /**
     * Ignored when the value is unchanged. Writes the shared flag for every cell, clears a focus
     * mute, reapplies volume and focus, and flashes the centre icon unless tap-paused or asked to
     * skip.
     */
    fun setVolume(isSoundOn: Boolean, skipAnimation: Boolean = false) {
        if (isSoundOn == this.isSoundOn) return
        NewRubinoPostListActivity.isSoundOn = isSoundOn
        this.isSoundOn = isSoundOn
        focusMuted = false
        applyPlayerVolume()
        updateAudioFocus()
        updateSoundToggleIcon()
        if (!tapPaused && !skipAnimation) {
            soundIv.startAnimation(fadeAnimation(soundIv, if (isSoundOn) R.drawable.rubino_igtv_unmute else R.drawable.rubino_igtv_mute))
        }
    }

    /**
     * Optional hooks forwarded from the comment dialog delegate; a null hook is skipped.
     */
    interface ReelCellDialogResources {
        val commentIsDone: ((rubinoNewPostObject: RubinoNewPostObject?) -> Unit)?

        val onMentionText: ((username: String?) -> Boolean)?

        val usernameClick: (() -> Unit)?
    }

    /**
     * Stacks the 2x label over the seek bar row in one frame; the label's 24 dp bottom padding and
     * 8 dp margin keep its text above the bar.
     */
    private fun initBottomSeekbarLayout(): FrameLayout {
        val frameLayout = FrameLayout(context)

        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL

        val progressDrawable = seekBar.progressDrawable
        // Tints track and thumb with the theme text colour.
        progressDrawable.setColorFilter(RBTVUtils.getTextColor(), PorterDuff.Mode.SRC_IN)
        seekBar.thumb.setColorFilter(RBTVUtils.getTextColor(), PorterDuff.Mode.SRC_IN)
        linearLayout.addView(seekBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER))


        val background = Theme.createGradientDrawable(Color.parseColor("#00000000"), Color.parseColor("#1a000000"))

        seekBar.setPadding(0, AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(8f))
        seekBar.background = background

        textProgress.setTextColor(RBTVUtils.getTextColor())
        linearLayout.addView(textProgress, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER))
        textProgress.visibility = View.GONE

        val textView = ViewHelper.createTextViewRubino(context, 12, Color.WHITE, false)
        textView.text = LocaleController.getString(R.string.rubinoReelSpeed2x)
        // INVISIBLE rather than GONE, so the frame keeps its height when 2x turns on or off.
        textView.visibility = View.INVISIBLE
        textView.gravity = Gravity.CENTER
        textView.setPadding(0, AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(24f))


        val drawable = ContextCompat.getDrawable(context, R.drawable.rubino_reel_speed2x)
        textView.compoundDrawablePadding = AndroidUtilities.dp(4f)
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        textViewSpeed = textView


        frameLayout.addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0f, 0f, 0f, 8f))


        frameLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0f, 0f, 0f, 0f))
        return frameLayout
    }


    //options:////////////////////
    private fun initOptionsVerticalLayout(): LinearLayout {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL
        linearLayout.clipChildren = false
        linearLayout.clipToPadding = false

        linearLayout.addView(initImageTextLayout(likeIv, likeCountTv), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 0f))
        likeCountTv.setPadding(AndroidUtilities.dp(4f), AndroidUtilities.dp(0f), AndroidUtilities.dp(4f), AndroidUtilities.dp(10f))

        linearLayout.addView(initImageTextLayout(commentIv, commentCountTv), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f))
        shareIv.setPadding(AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f), 0)

        val shareLayout = FrameLayout(context)
        shareLayout.clipChildren = false
        shareLayout.clipToPadding = false

        // Created here, so the preview exists once the constructor has run; setData only resets
        // it.
        sharePreview = RubinoSharePreview(context, currentAccount)

        sharePreview!!.setMenuOffset(32, 50)

        sharePreview!!.setDelegate(object : RubinoSharePreview.Delegate {
            // Sends the bound post to the chosen chat; ignored before any post is bound.
            override fun onDialogSelected(did: Long) {
                if (postObject != null) {
                    AccountInstance.getInstance(currentAccount).rubinoCore.sendPostMessage(did, postObject)
                }
            }

            override fun onClick() {
                showShareBottomSheet()
            }
        })

        shareLayout.addView(initImageTextLayout(shareIv, shareCountTv), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f))
        shareLayout.addView(sharePreview, LayoutHelper.createFrame(44, 44, Gravity.RIGHT, 0f, 0f, 8f, 0f));

        linearLayout.addView(shareLayout, LayoutHelper.createLinear(44, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f))

        optionIv.setPadding(AndroidUtilities.dp(4f), AndroidUtilities.dp(2f), AndroidUtilities.dp(4f), AndroidUtilities.dp(2f))
        linearLayout.addView(optionIv, LayoutHelper.createLinear(35, 35, 0f, 0f, 0f, 8f))

        return linearLayout
    }

    /**
     * Stacks an icon over its count label, sized 44 by 38 dp with shadowed 12 dp text.
     */
    private fun initImageTextLayout(iv: View, tv: TextView): LinearLayout {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        iv.setPadding(AndroidUtilities.dp(8f), AndroidUtilities.dp(2f), AndroidUtilities.dp(8f), AndroidUtilities.dp(0f))
        linearLayout.addView(iv, LayoutHelper.createLinear(44, 38, 0f, 0f, 0f, 0f))
        tv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        linearLayout.addView(tv, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        tv.setPadding(AndroidUtilities.dp(4f), AndroidUtilities.dp(0f), AndroidUtilities.dp(4f), AndroidUtilities.dp(2f))
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        setShadowLayer(tv)
        return linearLayout
    }

    /**
     * Rebinds the cell to a post: cancels pending work, resets the playback UI and tap pause,
     * picks the carousel start page, loads the thumbnail and fills counts and info. It does not
     * start playback; that only happens through tryToPlay.
     */
    fun setData(photoViewerObject: PhotoViewerObject?, postObject: RubinoNewPostObject, startPosition: Long, viewTimeOut: Long) {
        this.photoViewerObject = photoViewerObject
        this.postObject = postObject
        this.soundIv!!.visibility = View.INVISIBLE
        debugText.text = ""
        if (sharePreview != null) {
            sharePreview!!.reset()
        }
        captionBackground.visibility = View.GONE
        // Pauses rather than stops, so a player from the previous post keeps its media until the
        // next playStream stops it.
        pausePlayer()
        if (refresh != null) {
            myHandler.removeCallbacks(refresh)
            refresh = null
        }
        cancelViewCount()


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            seekBar.setProgress(0, false)
        } else {
            seekBar.progress = 0
        }
        textProgress.text = ""
        hideViewsOnPausePlayer(false)
        clearTapPause()


        carouselItems = postObject.photoSlideObject?.photos ?: emptyList()
        val startIndex = resolveStartIndex(postObject)
        currentPageIndex = startIndex


        hostRetries = 0


        // Writes the resolved index back so the post remembers its page.
        postObject.photoSlideObject?.currentIndex = startIndex

        // A carousel bound without an explicit media takes its start slide as the current media.
        if (this.photoViewerObject == null) {
            this.photoViewerObject = carouselItems.getOrNull(startIndex)
        }
        setupCarousel(startIndex)

        var thumbnailPath: String? = null
        val currentObject = this.photoViewerObject
        if (currentObject != null) {
            if (currentObject.imageObject != null) {
                thumbnailPath = currentObject.imageObject.filePath
            }
            if (currentObject.checkIsFileExist()) {
                currentObject.downloadString = "downloaded"
            }
            showProgress(currentObject)
        }
        if (thumbnailPath == null) {
            thumbnailPath = postObject.getPostThumbnail()
        }
        applyPlayerLayoutParams()
        imageViewThumbnail.layoutParams = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT.toFloat(), mediaHeight(), Gravity.CENTER)
        GlideHelper.loadWithColorPlaceHolderFitCenter(context, imageViewThumbnail, thumbnailPath, RBTVUtils.getBackgroundColor())
        imageViewThumbnail.visibility = if (isCarousel()) View.GONE else View.VISIBLE
        if (playerView != null) {
            playerView!!.alpha = 0f
        }
        // Example: start 5000 with timeout 30000 keeps 5000, start 40000 drops to 0, and any
        // positive start is kept when the timeout is negative.
        this.startPosition = if (startPosition > 0 && (viewTimeOut < 0 || startPosition < viewTimeOut)) startPosition else 0


        setLikeComment()

        rbtvInfoCell.setData(postObject)
        likeIv.updateIcon(postObject.isLiked(), false)

        // Example: a start of 5000 with timeout 30000 presets the seek bar to 166.
        val startPositionNew = if (startPosition > 0) startPosition else 0
        updateSeekBarVisibility(viewTimeOut)
        if (startPositionNew >0 && viewTimeOut >0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seekBar.setProgress((1000 * startPositionNew / viewTimeOut).toInt(), true)
            } else {
                seekBar.progress = (1000 * startPositionNew / viewTimeOut).toInt()
            }
        }

        var marginBottom = 0f
        val layoutParams = rbtvInfoCell.layoutParams as MarginLayoutParams
        val feedbackButtons = postObject.feedbackButtons;
        if (feedbackButtons != null && !feedbackButtons.isEmpty())
            marginBottom = 60f;
        // Bottom margin is 48 dp, or 108 dp when the post has feedback buttons, leaving room for
        // the interested row.
        layoutParams.bottomMargin = AndroidUtilities.dp((48 + marginBottom).toFloat())
        rbtvInfoCell.layoutParams = layoutParams


        // Copies the new margin to the dots so they follow the info cell.
        updateIndicatorPosition()

        val feedbackButtons1 = postObject.feedbackButtons
        if (feedbackButtons1 != null && !feedbackButtons1.isEmpty()) {
            interestedLayout?.visibility = View.VISIBLE;

        } else {
            interestedLayout?.visibility = View.GONE;
        }
    }


    /**
     * Carousels read the slide at the current page; other posts use photoViewerObject.
     */
    private fun currentMedia(): PhotoViewerObject? =
        if (isCarousel()) carouselItems.getOrNull(currentPageIndex) else photoViewerObject

    /**
     * A 16:9 portrait box from the screen width; a width of 360 gives 640.
     */
    private fun mediaHeight(): Float =
        AndroidUtilities.px(AndroidUtilities.getScreenWidth()) * 16 / 9f

    private fun applyPlayerLayoutParams() {
        playerView?.layoutParams = LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT.toFloat(), mediaHeight(), Gravity.CENTER
        )
    }

    /**
     * Parks the player in mediaContainer and drops old page frames before notifying the adapter;
     * getItemPosition returns POSITION_NONE, so every page is rebuilt for the new list.
     */
    private fun setupCarousel(index: Int) {
        bindingCarousel = true
        try {
            movePlayerToMediaContainer()
            pageContainers.clear()
            mediaPagerAdapter.notifyDataSetChanged()

            if (isCarousel()) {
                mediaPager.visibility = View.VISIBLE
                pagerIndicator.setDotCount(carouselItems.size)
                mediaPager.setCurrentItem(index, false)
                pagerIndicator.setCurrentPosition(index)
                pagerIndicator.visibility = if (uiHidden) View.GONE else View.VISIBLE
                // In a carousel the player stays hidden until a settled page moves it in and
                // starts.
                playerView?.visibility = View.INVISIBLE
            } else {
                mediaPager.visibility = View.GONE
                pagerIndicator.visibility = View.GONE
                playerView?.visibility = View.VISIBLE
            }
        } finally {
            bindingCarousel = false
        }
    }

    private fun updateIndicatorPosition() {
        // Returns early until both views have margin layout params.
        val infoLp = rbtvInfoCell.layoutParams as? MarginLayoutParams ?: return
        val indLp = pagerIndicator.layoutParams as? MarginLayoutParams ?: return
        if (indLp.bottomMargin != infoLp.bottomMargin) {
            indLp.bottomMargin = infoLp.bottomMargin
            pagerIndicator.layoutParams = indLp
        }
        // Lift the indicator above the info cell.
        pagerIndicator.translationY = -(rbtvInfoCell.height + AndroidUtilities.dp(6f)).toFloat()
    }


    /**
     * Returns false when the page frame is not instantiated yet, letting tryToPlay retry;
     * otherwise re-parents the one PlayerView into that frame.
     */
    private fun movePlayerToPage(index: Int): Boolean {
        val pv = playerView ?: return false
        val container = pageContainers.get(index) ?: return false
        if (pv.parent === container) return true
        (pv.parent as? ViewGroup)?.removeView(pv)
        container.addView(pv)
        applyPlayerLayoutParams()
        return true
    }

    /**
     * Puts the player back right above the thumbnail so later overlays still draw over it; with no
     * thumbnail child the index becomes 0.
     */
    private fun movePlayerToMediaContainer() {
        val pv = playerView ?: return
        if (pv.parent === mediaContainer) return
        (pv.parent as? ViewGroup)?.removeView(pv)
        val insertAt = (mediaContainer.indexOfChild(imageViewThumbnail) + 1).coerceAtLeast(0)
        mediaContainer.addView(pv, insertAt)
        applyPlayerLayoutParams()
    }

    /**
     * A page change releases the whole player and resets seek state; playback restarts from zero
     * only when the pager reports idle. force skips the same-index check.
     */
    private fun selectPage(index: Int, force: Boolean) {
        if (bindingCarousel) return
        if (index !in carouselItems.indices) return
        if (!force && index == currentPageIndex) return

        clearTapPause()
        stopAndReleasePlayer()
        playerView?.visibility = View.INVISIBLE
        playerView?.alpha = 0f
        currentPageIndex = index
        hostRetries = 0
        postObject?.photoSlideObject?.currentIndex = index

        val media = carouselItems[index]
        photoViewerObject = media
        startPosition = 0
        seekBarStarted = false
        seekToProgressPending = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            seekBar.setProgress(0, false)
        } else {
            seekBar.progress = 0
        }
        textProgress.text = ""
        showProgress(media)
        // -1 gives no timeout fallback, so only the file's own duration can hide the bar.
        updateSeekBarVisibility(-1)
    }

    /**
     * Resumes in place when the same media is still prepared and not force-paused; otherwise takes
     * the full tryToPlay path. Non-video pages only hide the player.
     */
    private fun playCurrentPage() {
        val media = currentMedia()
        if (media == null || !media.isVideo) {
            playerView?.visibility = View.INVISIBLE
            return
        }
        if (exoPlayer != null && lastPlayObject === media && isPrepared && !forcePause) {
            movePlayerToPage(currentPageIndex)
            playerView?.visibility = View.VISIBLE
            resumeLastPlay()
        } else {
            tryToPlay()
        }
    }

    /**
     * Starts visible, then hides for pictures and for videos whose duration falls in 1..3; with no
     * file at the current index it stays visible. Example: viewTimeOut 2500 with no file duration
     * gives 2, which hides it.
     */
    private fun updateSeekBarVisibility(viewTimeOut: Long) {
        seekBar.visibility = View.VISIBLE
        val postFileObject =
            postObject?.post?.file_list?.getOrNull(currentPageIndex) ?: return
        val duration = postFileObject.video_file?.duration ?: (viewTimeOut / 1000).toInt()
        if (postFileObject.file_type == RubinoFileTypeEnum.Video && duration in 1..3) {
            seekBar.visibility = View.INVISIBLE
        } else if (postFileObject.file_type == RubinoFileTypeEnum.Picture) {
            seekBar.visibility = View.INVISIBLE
        }
    }


    private fun cancelViewCount() {
        if (viewCountRunnable != null) {
            myHandler.removeCallbacks(viewCountRunnable)
            viewCountRunnable = null
        }
    }

    /**
     * Takes a media object but only clears the debug label.
     */
    fun showProgress(photoViewerObject: PhotoViewerObject?) {
        debugText.text = ""
    }

    /**
     * Fills the three counters from the post statistics. Likes show the word Likes when statistics
     * are missing, the count is zero, or it is hidden on another user's post; otherwise a compact
     * number.
     */
    private fun setLikeComment() {
        likeCountTv.text = ""
        shareCountTv.text = ""
        commentCountTv.text = ""

        // first init default likes count
        if (postObject?.post?.post_statistics == null)
            likeCountTv.text = "Likes"
        else if (postObject?.post?.post_statistics?.like_count == null || postObject?.post?.post_statistics?.like_count == 0L) {
            likeCountTv.text = "Likes"
        } else if (postObject?.post?.settings?.hide_like_count == true && postObject?.isMyPost != true) {
            likeCountTv.text = "Likes"
        } else
            likeCountTv.text = NumberUtils.toCuteStringWithKOrMEnglish(postObject?.post?.post_statistics?.like_count!!.toInt())

        likeCountTv.setOnClickListener {
            onLikeCountClicked()
        }

        if (postObject?.canShowShareCountPost() == true) {
            val shareCount = postObject?.post?.post_statistics?.share_count ?: 0
            if (shareCount > 0) {
                shareCountTv.text = NumberUtils.toCuteStringWithKOrMEnglish(shareCount)
                shareCountTv.visibility = View.VISIBLE
            } else {
                shareCountTv.visibility = View.INVISIBLE
            }
        } else {
            shareCountTv.visibility = View.INVISIBLE
        }

        if (postObject?.canShowComments() == true) {
            commentCountTv.text = NumberUtils.toCuteStringWithKOrMEnglish(postObject?.post?.post_statistics?.comment_count ?: 0)
            commentCountTv.visibility = View.VISIBLE
            commentIv.visibility = View.VISIBLE
        } else {
            commentCountTv.visibility = View.GONE
            commentIv.visibility = View.GONE
        }

        // With statistics present this block overrides the one above: zero comments keeps the icon
        // but makes the count invisible.
        if (postObject?.post?.post_statistics != null) {
            if (postObject?.canShowComments() == true) {
                commentIv.visibility = View.VISIBLE
                commentCountTv.text = NumberUtils.toCuteStringWithKOrMEnglish(postObject?.post?.post_statistics!!.comment_count ?: 0)
                if ((postObject?.post?.post_statistics!!.comment_count ?: 0) > 0) {
                    commentCountTv.visibility = View.VISIBLE
                } else {
                    commentCountTv.visibility = View.INVISIBLE
                }
            } else {
                commentCountTv.visibility = View.INVISIBLE
                commentIv.visibility = View.GONE
            }
        }
    }

    /**
     * Sends Unlike when the icon is filled, else Like, then redraws icon and count from the post
     * object's fields as they stand after the call.
     */
    private fun updateLike() {
        if (postObject == null) {
            return
        }
        if (postObject?.post == null) {
            return
        }
        ServiceLocator.getInstance(UserConfig.selectedAccount).getRubinoCore().onLikePostClick(null, postObject, if (likeIv.isShowingFilledState) PostActionEnum.Unlike else PostActionEnum.Like)
        val post: PostObject = postObject?.post ?: return
        val isLiked: Boolean? = post.relation_status?.is_liked
        if (isLiked != null) {
            likeIv.updateIcon(isLiked, true)
        }
        if (post.post_statistics == null) {
            likeCountTv.text = "Likes"
        } else if (post.post_statistics!!.like_count == null) {
            likeCountTv.text = "Likes"
        } else if (post.post_statistics!!.like_count == 0L) {
            likeCountTv.text = "Likes"
        } else if (post.settings.hide_like_count && postObject?.isMyPost != true) {
            likeCountTv.text = "Likes"
        } else {
            likeCountTv.text = NumberUtils.toCuteStringWithKOrMEnglish(post.post_statistics!!.like_count!!.toInt())
        }
    }

    /**
     * Opens the likers sheet only when the post has a like count.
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

    /**
     * Rebuilds the alert for the current post. Own posts get delete and edit when permitted;
     * others get report and interest feedback when permitted. Boost appears when the post allows
     * it and adding posts is permitted.
     */
    fun onMenuClick() {

        if (postObject?.post == null)
            return

        items.clear()
        alert.listAdapter?.notifyDataSetChanged()

        // auto scroll stays paused while the menu is open
        stopAutoScroll = true
        // The save action reads the bookmark state again at tap time, so a change while the menu
        // is open is respected.
        val icon = if (postObject?.isBookmarked() == true) R.drawable.rubino_save_filled_24 else R.drawable.rubino_save_outline_24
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
        if (postObject!!.isMyPost && getRubinoCore().hasPermissionEditOrDeletePost()) {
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
        } else if (!postObject!!.isMyPost && getRubinoCore().hasPermissionPostAction()) {
            items.add(Rubino.AlertTextIconItem(
                LocaleController.getString(R.string.rubinoReport),
                R.drawable.rubino_report,
                Theme.getColor(Theme.key_color_red)
            ) {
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


        items.add(Rubino.AlertTextIconItem(LocaleController.getString(R.string.rubinoCopyPost), R.drawable.rubino_link_copy) { item ->
            getRubinoCore().shareOrCopyPost(postObject, true, false, false)
        })
        items.add(Rubino.AlertTextIconItem(LocaleController.getString("rubinoShare", R.string.rubinoShare), R.drawable.rubino_share) { item ->
            getRubinoCore().shareOrCopyPost(postObject, false, false, false)
        })

        // Closing the menu by any route lets auto-advance run again.
        alert.setOnDismissListener { dialog -> stopAutoScroll = false }
        alert.listAdapter?.notifyDataSetChanged()

        if (ApplicationLoader.applicationActivity != null) {
            ApplicationLoader.applicationActivity.lastFragment
                .showDialog(alert)
        }
    }

    /**
     * Deletes only after the user confirms in the centre dialog.
     */
    private fun showDeletePostDialog() {
        RubinoController.showRubinoCenterDialog(
            true,
            SpanHelper.makeWithColorAndRelativeSize(
                LocaleController.getString(R.string.rubinoDeletePostQuestion),
                Theme.getColor(Theme.key_rubinoBlackColor),
                1.5f
            ),
            LocaleController.getString(R.string.rubinoDeletePost)
        ) {
            getRubinoCore().deletePost(null, postObject!!.post!!.id, DeletePostCallback())
        }
    }

    private fun showShareBottomSheet() {
        getRubinoCore().shareOrCopyPost(postObject, false, true, false)
    }

    private fun getRubinoCore(): RubinoCore {
        return ServiceLocator.getInstance(currentAccount).rubinoCore
    }

    /**
     * Loads the icon, then runs a 500 ms fade-in and, after a 1500 ms offset, a 500 ms fade-out in
     * one set, ending at 2000 ms.
     */
    private fun fadeAnimation(imageView: ImageView, resId: Int): Animation {
        GlideHelper.loadCircle(context, imageView, resId, resId)
        imageView.setColorFilter(context.resources.getColor(R.color.white))
        val animationSet = AnimationSet(false)
        animationSet.addAnimation(getFadeInAnimation())
        animationSet.addAnimation(getFadeOutAnimation())
        animationSet.setAnimationListener(FadeAnimationListener(imageView))
        return animationSet
    }

    private fun getFadeOutAnimation(): Animation {
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.setInterpolator(AccelerateInterpolator())
        fadeOut.startOffset = 1500
        fadeOut.duration = 500
        return fadeOut
    }

    private fun getFadeInAnimation(): Animation {
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.setInterpolator(DecelerateInterpolator())
        fadeIn.duration = 500
        return fadeIn
    }

    /**
     * Schedules the first poll 300 ms out; the task then reposts itself.
     */
    private fun updateSeekBar() {
        refresh?.let {
            myHandler.postDelayed(it, 300)
        }
    }

    /**
     * Removes any queued polling task before building a new one, so an older runnable is not left
     * in the queue.
     */
    private fun initCallBack() {
        refresh?.let {
            myHandler.removeCallbacks(it)
        }
        refresh = object : Runnable {
            override fun run() {
                val player = exoPlayer ?: return
                if (!seekBarStarted) {
                    if (player.duration > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Example: position 15999 of 60000 gives 266, since the Long division
                            // truncates before rounding.
                            seekBar.setProgress(
                                (1000 * player.currentPosition / player.duration).toDouble().roundToInt(),
                                true
                            )
                        } else {
                            seekBar.setProgress(
                                (1000 * player.currentPosition / player.duration).toDouble().roundToInt()
                            )
                        }
                    } else {
                        seekBar.setProgress(0)
                    }
                }
                // Example: 60000 ms total with 15000 ms played leaves 45 seconds.
                val remainingSeconds = if (player.duration > 0) {
                    ((player.duration - player.currentPosition) / 1000).toInt()
                } else {
                    0
                }
                textProgress.text = if (player.duration > 0) {
                    RBTVUtils.timeInString(remainingSeconds)
                } else {
                    ""
                }
                // Repoll delay is 50 ms once the clip is longer than 4000 ms or its duration is not
                // known yet, else duration / 500; a 3000 ms clip repolls every 6 ms and a 4000 ms
                // clip every 8 ms.
                myHandler.postDelayed(
                    this,
                    if (player.duration > 4000 || player.duration <= 0) 50 else player.duration / 500
                )
            }
        }
    }

    /**
     * Records the arguments for retries, ensures a player, applies the shared sound flag and 1x
     * speed, then prepares from a downloaded file, a custom-scheme URI or the raw URL.
     */
    private fun playStream(
        photoViewerObject: PhotoViewerObject?,
        url: String?,
        startPosition: Long
    ) {
        this.lastPlayObject = photoViewerObject
        this.lastStreamUrl = url
        this.lastStartPosition = startPosition

        if (exoPlayer == null) {
            initExoPlayer()
        }
        perfPlayRequestTime = RubinoPerfLog.now()
        perfReadyLogged = false
        RubinoPerfLog.log(
            "REELS play request post=${photoViewerObject?.postId} cached=${photoViewerObject?.checkIsFileExist() ?: false}"
        )
        isSoundOn = NewRubinoPostListActivity.isSoundOn
        applyPlayerVolume()
        setPlayerSpeedNormal()
        // Stops whatever the player held before preparing the new source.
        stopPlayer()

        photoViewerObject?.let {
            if (it.checkIsFileExist()) {
                val file = it.getDownloadFile()
                val uri = Uri.fromFile(file)
                preparePlayer(uri, startPosition)
            } else {
                try {
                    // fallback size when the real file size is unknown
                    if (!PhotoViewerObject.isUsableRealSize(it.size)) {
                        it.size = 399868928
                    }
                    val encodedParameters = try {
                        "?url=${URLEncoder.encode(it.filePath, "UTF-8")}&postid=${URLEncoder.encode(it.postId, "UTF-8")}&size=${it.size}"
                    } catch (e: UnsupportedEncodingException) {
                        null
                    }
                    // Builds a custom-scheme URI from the downloaded file name and the URL-encoded
                    // source path, post id and size for the player's data source to open.
                    val uri = Uri.parse("ru://${it.getFileDownloadedName()}$encodedParameters")
                    MyLog.e("autoPlay", "autoPlay Video OnLine ${it.postId}")
                    preparePlayer(uri, startPosition)
                } catch (ex: Exception) {
                }
            }
        } ?: run {
            // Without media, the post's raw video URL is used.
            url?.let {
                val uri = Uri.parse(it)
                preparePlayer(uri, startPosition)
            }
        }
    }

    /**
     * Builds a progressive source over a caching data source, prepares it with play requested and
     * seeks to the start offset, then starts seek bar polling. A null uri skips prepare but still
     * seeks.
     */
    private fun preparePlayer(uri: Uri?, seekPosition: Long) {
        if (this.exoPlayer == null) {
            initExoPlayer()
        }
        loadMetrics.start("Reels", uri?.toString())
        initCallBack()
        val videoSource = uri?.let {
            val dataSourceFactory = PlayerBaseFragment.CacheDataSourceFactory(context, 100L * 1024 * 1024, 10L * 1024 * 1024)
            val extractorsFactory = DefaultExtractorsFactory()
            ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(it))
        }
        exoPlayer?.playWhenReady = true
        exoPlayer?.apply {
            playWhenReady = true
            videoSource?.let {
                prepare(it)
            }
            seekTo(seekPosition)
        }
        updateSeekBar()
    }

    /**
     * Keeps the player instance; only playback and its media are stopped before focus is updated.
     */
    private fun stopPlayer() {
        exoPlayer?.apply {
            playWhenReady = false
            stop()
        }
        updateAudioFocus()
    }

    /**
     * Ends the metrics session, releases and clears the player, leaves audio focus and cancels the
     * file load of the current media; the next tryToPlay builds a new player.
     */
    fun stopAndReleasePlayer() {
        loadMetrics.finish()
        exoPlayer?.apply {
            stopPlayer()
            release()
        }
        exoPlayer = null
        RubinoAudioFocus.getInstance().detach(this)
        photoViewerObject?.let {
            FileLoaderRubinoPost.getInstance(currentAccount).cancelLoadFile(it)
        }
    }

    /**
     * Re-registers for bookmark changes, lets auto-advance run, refreshes counts, shows the
     * thumbnail while nothing plays, and marks the post as just seen with the current time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.getInstance(currentAccount)
            .addObserver(this, NotificationCenter.rubinoBookmarkPostChanged)
        stopAutoScroll = false
        setLikeComment()

        if (exoPlayer == null || exoPlayer?.playWhenReady != true) {
            imageViewThumbnail.visibility = if (isCarousel()) GONE else VISIBLE
            playerView?.alpha = 0f
        }

        postObject?.startViewTime = System.currentTimeMillis()
        postObject?.let { AccountInstance.getInstance(currentAccount).rubinoCore.addToJustSeenPostMap(null, it.post!!.id, it.getProfileIDFromPost()) }
    }

    fun tryToPlay() {
        if (forcePause) return

        val files = postObject?.post?.file_list
        val media = currentMedia()
        val isVideoPage = media?.isVideo
            ?: (files?.getOrNull(currentPageIndex)?.file_type == RubinoFileTypeEnum.Video)

        if (!isVideoPage) {
            if (isCarousel()) playerView?.visibility = INVISIBLE
            return
        }

        if (isCarousel() && !movePlayerToPage(currentPageIndex)) {
            // The page frame may not exist until the pager lays it out; up to three posted retries
            // run, then the player falls back to the media container.
            if (hostRetries < 3) {
                hostRetries++
                mediaPager.post { tryToPlay() }
                return
            }
            movePlayerToMediaContainer()
        }
        if (isCarousel()) playerView?.visibility = VISIBLE

        // A player that already wants to play is left alone unless its clip has ended and
        // auto-advance is allowed.
        if (exoPlayer?.playWhenReady == true) {
            if (stopAutoScroll) return
            if (exoPlayer?.playbackState != Player.STATE_ENDED) return
        }

        playStream(
            media ?: photoViewerObject,
            files?.getOrNull(currentPageIndex)?.video_file?.video_url,
            startPosition
        )
    }

    fun resumePlayer() {
        exoPlayer?.playWhenReady = true
        updateAudioFocus()
    }

    /**
     * Acts only on a paused player. An unprepared one is prepared again with its last source, then
     * play resumes and polling restarts.
     */
    fun resumeLastPlay() {
        if (exoPlayer == null) {
            return
        }
        if (exoPlayer?.playWhenReady != true) {
            if (!isPrepared) {
                exoPlayer?.prepare()
            }
            resumePlayer()
            if (refresh == null) {
                initCallBack()
            }
            updateSeekBar()
        }
    }

    /**
     * True when the player has left IDLE and has at least one timeline window; false when there is
     * no player.
     */
    val isPrepared: Boolean
        get() = exoPlayer?.playbackState != Player.STATE_IDLE && (exoPlayer?.currentTimeline?.windowCount ?: 0) > 0

    fun pausePlayer() {
        exoPlayer?.playWhenReady = false
        updateAudioFocus()
    }

    private fun getRequestedVolume(): Float {
        return if (isSoundOn) 1f else 0f
    }

    /**
     * Example: sound on and ducked gives 0.2; after focus loss the volume is 0 regardless.
     */
    private fun applyPlayerVolume() {
        exoPlayer?.apply {
            volume = when {
                focusMuted -> 0f
                ducking -> getRequestedVolume() * 0.2f
                else -> getRequestedVolume()
            }
        }
    }

    /**
     * Requests focus only with sound on, play requested and the player READY; abandons it with no
     * player, sound off, play not requested, IDLE or ENDED. Buffering leaves focus as it is.
     */
    private fun updateAudioFocus() {
        if (focusMuted) return

        val audioFocus = RubinoAudioFocus.getInstance()
        val player = exoPlayer
        if (player == null || !isSoundOn || !player.playWhenReady) {
            audioFocus.abandon(this)
            return
        }

        when (player.playbackState) {
            Player.STATE_READY -> audioFocus.request(this)

            Player.STATE_IDLE,
            Player.STATE_ENDED -> audioFocus.abandon(this)

            else -> {
            }
        }
    }

    /**
     * Any loss, transient or not, mutes until focus is gained again.
     */
    override fun onRubinoAudioFocusLost(transientLoss: Boolean) {
        focusMuted = true
        applyPlayerVolume()
    }

    override fun onRubinoAudioFocusGained() {
        focusMuted = false
        applyPlayerVolume()
    }

    /**
     * Ignores repeated reports of the same duck state.
     */
    override fun onRubinoAudioFocusDuck(ducked: Boolean) {
        if (ducking == ducked) return
        ducking = ducked
        applyPlayerVolume()
    }

    /**
     * On API 28 and up cancels any current vibration and plays a four-step waveform once, repeat
     * index -1; failures are ignored.
     */
    fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                val vibrator = AndroidUtilities.getVibrator()
                val vibe = VibrationEffect.createWaveform(longArrayOf(75, 10, 5, 10), intArrayOf(5, 20, 110, 20), -1)
                vibrator.cancel()
                vibrator.vibrate(vibe)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Vibrates only on a change into the locked state; unlocking just hides the label.
     */
    fun setSpeed2xLocked(lock: Boolean) {
        if (lock) {
            textViewSpeed?.text = LocaleController.getString(R.string.rubinoReelSpeed2xLocked)
            if (textViewSpeed?.visibility != VISIBLE) {
                textViewSpeed?.visibility = VISIBLE
            }
            if (lock != lockSpeed2x) {
                vibrate()
            }
        } else {
            textViewSpeed?.visibility = INVISIBLE
        }
        lockSpeed2x = lock
    }

    /**
     * Shows the label, sets 2x playback parameters and vibrates; the lock flag is left as it was.
     */
    fun setPlayerSpeed2x() {
        speed2x = true
        textViewSpeed?.text = LocaleController.getString(R.string.rubinoReelSpeed2x)
        textViewSpeed?.visibility = VISIBLE
        exoPlayer?.playbackParameters = PlaybackParameters(2.0f)
        vibrate()
    }

    fun setPlayerSpeedNormal() {
        lockSpeed2x = false
        speed2x = false
        textViewSpeed?.visibility = INVISIBLE
        exoPlayer?.playbackParameters = PlaybackParameters(1.0f)
    }

    /**
     * Stops playback but keeps the player instance, then tells the host and cancels any pending
     * view count.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.getInstance(currentAccount)
            .removeObserver(this, NotificationCenter.rubinoBookmarkPostChanged)
        stopPlayer()
        clearTapPause()
        callback?.onDetached(this)
        cancelViewCount()
        soundIv.visibility = INVISIBLE
    }

    fun updateFollowButton(follow: Boolean) {
        rbtvInfoCell.updateFollowButton(follow)
    }

    /**
     * args[1] carries the new bookmark state; the save button, first in each icon row, is redrawn
     * with the matching icon.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.rubinoBookmarkPostChanged) {
            val isBookmarked: Boolean = args[1] as Boolean
            for (i in 0 until alert.listAdapter.getItemCount()) {
                val item = items[i]
                if (item is Rubino.AlertIconButtonsList) {
                    item.buttonItems[0].iconId = if (isBookmarked) R.drawable.rubino_save_filled_24 else R.drawable.rubino_save_outline_24
                    alert.listAdapter.notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Pages exist only in carousel mode; each is a frame with an image that the player may be
     * moved into.
     */
    private inner class MediaPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            // Reports no pages outside carousel mode.
            return if (isCarousel()) carouselItems.size else 0
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

        /**
         * Every page image shares the cell's gesture listener through its own detector, and the
         * frame is recorded so the player can find it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val frameLayout = FrameLayout(context)
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            val gestureDetector = GestureDetector(context, outsideVideoGestureListener)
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
            val photoObject = carouselItems.getOrNull(position)
            GlideHelper.loadWithColorPlaceHolderFitCenter(context, imageView, photoObject?.imageObject?.filePath ?: photoObject?.filePath, RBTVUtils.getBackgroundColor())
            container.addView(frameLayout)
            pageContainers.put(position, frameLayout)
            return frameLayout
        }

        /**
         * Moves the player out before removing its frame so it is not dropped with the page, and
         * forgets the frame only if it is still the recorded one.
         */
        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            val frameLayout = any as View
            if (playerView != null && playerView?.getParent() === frameLayout) {
                movePlayerToMediaContainer()
            }
            container.removeView(frameLayout)
            if (pageContainers.get(position) === frameLayout) {
                pageContainers.remove(position)
            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page.
         */
        override fun getItemPosition(any: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Overlay with avatar, name and follow pill or collaborator row, a two-line expandable caption
     * and an optional location line.
     */
    class ReelInfoCell(context: Context, val hasFollowButton: Boolean, var currentAccount: Int) : FrameLayout(context) {

        /**
         * The form the cell uses: follow button and account are taken from the owning cell.
         */
        constructor(context: Context, cell: ReelCell) : this(context, cell.hasFollowButton, cell.currentAccount)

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

        /**
         * The lazy views are created here in add order; the location block and the top row keep
         * the same 28 dp end gap.
         */
        init {
            mainLl = LinearLayout(context)
            userImageView.setImageDrawable(resources.getDrawable(R.drawable.rubino_profile_placeholder))
            topLinearLayout = initTopLinearLayout()
            mainLl.orientation = LinearLayout.VERTICAL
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

        private var hideRunnable: Runnable? = null

        private var currentPostObject: RubinoNewPostObject? = null

        private fun createLocationLayout(): LinearLayout {
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL

                addView(locationIv, LayoutHelper.createLinear(24, 24))

                locationIv.setPadding(0, 4, 0, 4)
                addView(locationTv, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 4, 0, 0, 0))
            }
        }

        private fun initDescriptionView(): LinearLayout {
            scrollView.isVerticalScrollBarEnabled = false
            scrollView.isHorizontalScrollBarEnabled = false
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
         * Acts only for an unseen story: stories already known locally open at once; otherwise the
         * avatar shows loading and a subscription opens them. The previous subscription is
         * disposed first, and the new one is also held by the activity's composite.
         */
        private val onStoryClicked = View.OnClickListener {
            if (currentPostObject != null) {
                if (currentPostObject?.getProfileTryFromMap() == null) return@OnClickListener
                if (StoryController.getInstance(currentAccount).getProfileStoriesStatus(currentPostObject?.post?.creator?.id) == StoryController.ProfileStoryStatusEnum.NotSeenStory) {
                    if (ApplicationLoader.applicationActivity == null) return@OnClickListener
                    disposable?.dispose()
                    val list = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(currentPostObject?.getProfileTryFromMap()?.createOldProfile(), null, false)
                    if (list != null) {
                        openStoryIfExist()
                    } else {
                        userImageView.setStatus(InsStoryAvatarView.Status.LOADING)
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
                        ApplicationLoader.applicationActivity.mainCompositeDisposable.add(disposable!!)
                    }
                }
            }
        }

        /**
         * Opens the creator's profile with the post creator's track id.
         */
        var onUserClicked: OnClickListener = object : OnClickListener {
            override fun onClick(view: View) {
                MainClickHandler().onRubinoProfileClick(currentPostObject?.getProfileTryFromMap(), currentPostObject?.post?.creator?.track_id, true)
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
         * Without accepted collaborators the single-profile row shows; otherwise avatars of the
         * creator and the first collaborator, plus the collaborator text and any source line.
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

                var collabHasTrack = !currentPostObject?.post?.creator?.thumbnail_avatar_url.isNullOrEmpty()
                if (collabHasTrack) {
                    collaboratorAvatarView.setAvatars(currentPostObject?.post?.creator?.thumbnail_avatar_url, collaborators.get(0).thumbnail_avatar_url)
                } else {
                    collaboratorAvatarView.setAvatars(null, collaborators.get(0).thumbnail_avatar_url)
                }

                if (!currentPostObject?.getCollaborators(CollaboratorStatus.Accepted).isNullOrEmpty()) {
                    var spannable = SpannableStringBuilder()
                    spannable.append(currentPostObject?.collabAcceptingSpannableString)
                    val sourceName = currentPostObject?.post?.source_text
                    if (sourceName != null) {
                        spannable.append('\n').append(sourceName)
                    }
                    collabProfilesTextView.text = spannable
                }

            }
        }

        /**
         * Binds avatar, a caption collapsed to two lines, follow state, story ring, location and
         * collaborators for the post.
         */
        fun setData(postObject: RubinoNewPostObject) {
            this.currentPostObject = postObject
            val context = context

            userImageView.let { userImageView ->

                val imageUrl = postObject.getProfileTryFromMap()?.thumbnail_avatar_url ?: postObject.getProfileTryFromMap()?.main_avatar_url


                GlideHelper.loadCircle(context, userImageView, imageUrl , R.drawable.rubino_profile_placeholder)
            }

            captionStaticLayout = null
            captionTextView.collapse(2)


            val aboutSpannableString = postObject.captionInReelSpannableString
            if (aboutSpannableString != null) {
                val aboutTextView = captionTextView.textView
                aboutTextView.maxLines = 2
                aboutTextView.ellipsize = TextUtils.TruncateAt.END
                aboutTextView.text = aboutSpannableString
            } else {
                captionTextView.textView.text = ""
            }

            updateFollowButton(false)

            setStoryStatus()

            // True when the location or its title is null or empty, hiding the location row.
            if (currentPostObject?.post?.location?.title?.isNullOrEmpty() != false) {
                locationLl.visibility = View.GONE
            } else {
                locationTv.text = currentPostObject?.post?.location?.title
                locationLl.visibility = View.VISIBLE
            }

            setCollabs()

        }

        /**
         * Cancels a pending revert, then writes the name and pill together; with no pill the name
         * is shown in full and without the source line.
         */
        fun updateFollowButton(isFollowed: Boolean) {
            hideRunnable?.let {
                AndroidUtilities.cancelRunOnUIThread(it)
                hideRunnable = null
            }
            currentPostObject?.let {
                it.getProfileTryFromMap()?.usernameSpannableString?.setOpenReels(true)
            }
            val followSpan = getFollowSpan(isFollowed)
            if (followSpan.isNotEmpty()) {
                val nameSpan = SpannableStringBuilder()
                // Example: a 20-character name shows its first 15 characters followed by three
                // dots.
                if (currentPostObject?.getProfileTryFromMap()?.usernameSpannableString?.length ?: 0 > 15) {
                    nameSpan.append(currentPostObject?.getProfileTryFromMap()?.usernameSpannableString!!.subSequence(0, 15))
                    nameSpan.append("...")
                } else {
                    nameSpan.append(currentPostObject?.getProfileTryFromMap()?.usernameSpannableString ?: SpannableString(""))
                }
                currentPostObject?.post?.source_text?.let {
                    nameSpan.append("\n").append(it)
                }
                profileNameTextView.text = nameSpan
                followTextView.text = followSpan
            } else {
                profileNameTextView.text = currentPostObject?.getProfileTryFromMap()?.usernameSpannableString ?: SpannableString("")
                followTextView.text = null
            }
        }

        /**
         * Returns an empty span without a follow button, for the user's own post, or when the
         * profile is followed and isFollowed is false.
         */
        fun getFollowSpan(isFollowed: Boolean): SpannableString {
            if (hasFollowButton) {
                if (currentPostObject?.isMyPost == true) return SpannableString("")
                var followOrUnfollow = false
                if (currentPostObject?.getProfileTryFromMap()?.isFollowed() == false)
                    followOrUnfollow = true

                var follow: SpannableString? = null
                if (followOrUnfollow) {
                    follow = SpannableString("   ${LocaleController.getString(R.string.follow)}  ")
                    // The span starts at index 1, so one leading space stays outside the pill.
                    follow.setSpan(DrawableBackgroundSpan(), 1, follow.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (isFollowed) {
                    follow = SpannableString("   ${LocaleController.getString(R.string.following)}  ")
                    follow.setSpan(DrawableBackgroundSpan(), 1, follow.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Following is shown briefly: after 350 ms updateFollowButton(false) redraws,
                    // and with the profile followed no pill remains.
                    hideRunnable = Runnable {
                        updateFollowButton(false)
                        hideRunnable  = null
                    }
                    AndroidUtilities.runOnUIThread(hideRunnable, 350)
                }

                if (follow != null) {
                    follow.setSpan(SpanHelper.ClickableString {
                        currentPostObject?.let {
                            if (it.post != null) {
                                AccountInstance.getInstance(currentAccount).rubinoCore.doFollowUnfollowAction(
                                    currentPostObject?.getProfileTryFromMap(),
                                    currentPostObject?.post?.track_id,
                                    currentPostObject?.getProfileTryFromMap()?.track_id
                                )
                            }
                        }
                    }, 1, follow.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                return follow ?: SpannableString("")
            }
            return SpannableString("")
        }

        /**
         * Unseen stories get the ring and the story listener; every other status, or no creator,
         * gets the profile listener.
         */
        fun setStoryStatus() {
            if (currentPostObject?.post?.creator != null) {
                val instance = StoryController.getInstance(currentAccount)
                val profileStoriesStatus = instance.getProfileStoriesStatus(currentPostObject?.post?.creator?.id)
                if (profileStoriesStatus == null || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NoStory || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.Unknown || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.SeenStory) {
                    userImageView.setStatus(InsStoryAvatarView.Status.NONE)
                    userImageView.setOnClickListener(onUserClicked)
                } else if (profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NotSeenStory) {
                    userImageView.setStatus(InsStoryAvatarView.Status.UNCLICKED)
                    userImageView.setOnClickListener(onStoryClicked)
                }
            } else {
                userImageView.setStatus(InsStoryAvatarView.Status.NONE)
                userImageView.setOnClickListener(onUserClicked)
            }
        }

        internal fun openStoryIfExist() {
            val instance = StoryController.getInstance(currentAccount)
            val storyIds = instance.getInstantProfileStoryIdsWithLocal(currentPostObject?.getProfileTryFromMap()?.createOldProfile(), null, false) ?: return
            userImageView.let { userImageView ->

                val originX = 0 + userImageView.x + userImageView.measuredWidth / 2
                        .toFloat() + x
                val originY =0 + userImageView.y + userImageView.measuredHeight / 2
                        .toFloat() + y + ActionBar.getCurrentActionBarHeight()
                // Origin is the avatar centre inside this cell plus the cell's own offset, with
                // the action bar height added to y; it becomes the story screen's present origin.
                var fragment: BaseFragment? = null
                if (currentPostObject?.post?.creator?.id == AccountInstance.getInstance(currentAccount).rubinoCore.myCurrentProfileId) {
                    fragment = StorySeenFragment(true)
                    fragment.fragmentPresentOriginX = originX
                    fragment.fragmentPresentOriginY = originY
                    ApplicationLoader.applicationActivity.presentFragment(fragment)
                } else {
                   val list = ArrayList<StoryListOfAProfileObject>()
                    val item = StoryListOfAProfileObject(currentAccount)
                   item.profileObject = currentPostObject?.getProfileTryFromMap()?.createOldProfile()
                    item.info = storyIds
                    list.add(item)
                    fragment = StoryFragment(list, 0)
                    fragment.fragmentPresentOriginX = originX
                    fragment.fragmentPresentOriginY = originY
                    ApplicationLoader.applicationActivity.presentFragment(fragment)
                }
            }
        }

        /**
         * Draws text over a rounded pill whose width is the measured text and whose height reaches
         * 4 dp past the line top and bottom.
         */
        class DrawableBackgroundSpan : ReplacementSpan() {


            override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
                val w = paint.measureText(text, start, end).toInt()
                return w
            }

            override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
                // A new drawable is built on each draw; the text is drawn after it so it sits on
                // top.
                createRoundRectDrawableWithBorderAndShadow(AndroidUtilities.dpf2(8f), 0, Color.WHITE, AndroidUtilities.dp(0.5f))?.let {bg ->
                    val w = paint.measureText(text, start, end).toInt()
                    val fontMetricsInt: Paint.FontMetricsInt = paint.fontMetricsInt
                    bg.setBounds(x.toInt() , top - AndroidUtilities.dp(4f), (x + w ).toInt() , bottom + AndroidUtilities.dp(4f))
                    bg.draw(canvas)
                }

                canvas.drawText(text, start, end, x, y.toFloat(), paint)
            }

            /**
             * The first layer fills with color_shadow, which is fully transparent here as 0; the
             * second strokes the border with a shadow, and the first layer's padding is half the
             * border width.
             */
            private fun createRoundRectDrawableWithBorderAndShadow(size: Float, color_shadow: Int, border_color: Int, borderWidth: Int): Drawable {

                val defaultShape = RoundRectShape(
                    floatArrayOf(size, size, size, size, size, size, size, size),  //roundRadius (round shape)
                    null,  //inset
                    null
                )
                val defaultDrawable = ShapeDrawable(defaultShape)
                defaultDrawable.paint.color = color_shadow
                defaultDrawable.setPadding(borderWidth / 2, borderWidth / 2, borderWidth / 2, borderWidth / 2)


                val borderShape = RoundRectShape(
                    floatArrayOf(size, size, size, size, size, size, size, size),  //roundRadius (round shape)
                    null,  //inset
                    null
                )
                val borderDrawable = ShapeDrawable(borderShape)
                borderDrawable.paint.color = border_color
                borderDrawable.paint.style = Paint.Style.STROKE
                borderDrawable.paint.strokeWidth = borderWidth.toFloat()
                borderDrawable.paint.setShadowLayer(AndroidUtilities.dpf2(2f), AndroidUtilities.dpf2(1f), AndroidUtilities.dpf2(1f), Color.parseColor("#80000000"))

                return LayerDrawable(arrayOf<Drawable?>(defaultDrawable, borderDrawable))
            }
        }
    }
}
