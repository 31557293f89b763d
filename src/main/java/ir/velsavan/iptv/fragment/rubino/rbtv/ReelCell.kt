package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.rbmain.a.R
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerHeartView
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RGHAnimatedView
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rghapp.rubinoPostSlider.RubinoLoadMetrics
import ir.jallavan.rghapp.rubinoPostSlider.ScrollingPagerIndicator
import ir.jallavan.rubinonew.ui.RubinoSharePreview
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert
import ir.velsavan.iptv.model.Rubino
import ir.velsavan.iptv.model.RubinoNewPostObject
import ir.velsavan.iptv.presenter.MainClickHandler
import java.util.ArrayList
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.AndroidUtilities.dp
import org.melriria.messenger.AndroidUtilities.dp2
import org.melriria.messenger.AndroidUtilities.dpf2
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.Components.LayoutHelper

/**
 * Full-screen feed cell for one post: media (single video, image or carousel pager), overlays, an
 * info cell and gesture handling. It also implements NotificationCenter and RubinoAudioFocus
 * listeners.
 */
class ReelCell : FrameLayout, NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {

    /**
     * Host callbacks; the cell holds this as nullable, so every call site must tolerate a missing
     * delegate.
     */
    interface ReelCellDelegate {
        fun onBoostPostClick(postObject: RubinoNewPostObject)

        fun onCommentDismiss(cell: ReelCell)

        fun onCommentShow(cell: ReelCell)

        fun onDetached(cell: ReelCell)

        fun onSwipeLeft(cell: ReelCell)

        fun onVideoEnded(cell: ReelCell)
    }

    private var seekBarContainer: ViewGroup? = null
    private var toolsLayout: ViewGroup? = null
    private lateinit var textViewSpeed: TextView
    private var exoPlayer: SimpleExoPlayer? = null
    private var startPosition: Long = 0
    private lateinit var lastStreamUrl: String
    private var lastStartPosition: Long = 0
    private var postObject: RubinoNewPostObject? = null
    private var photoViewerObject: PhotoViewerObject? = null
    private var lastPlayObject: PhotoViewerObject? = null
    private var seekBarStarted: Boolean = false
    private var seekToProgressPending = 0
    private val callback: ReelCellDelegate?
    private var isLongPressed = false
    /**
     * Readable from outside but only changed inside the cell; while true, long presses on the
     * player are ignored.
     */
    var tapPaused = false
        private set
    var startX = 0f
    var startY = 0f
    var downConsumed = false
    var sharePreview: RubinoSharePreview? = null
    private var ducking = false
    private var feedbackIsDone = false
    private var focusMuted = false
    private var isSoundOn = false
    private var uiHidden = false
    private var hostRetries = 0
    private var sourceErrorRetries = 0
    private var showLoadingRunnable: Runnable? = null
    private var viewCountRunnable: Runnable? = null

    val seekBar by lazy {
        SeekBar(context)
    }

    val textProgress by lazy {
        TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.RIGHT or Gravity.BOTTOM
            textSize = 11f
            setShadowLayer(1f, 1f, 1f, Color.parseColor("#80000000"))
        }
    }

    val progressBar by lazy {
        ProgressBar(context)
    }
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
    private val likeCountTv by lazy {
        TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textSize = 12f
            // Typeface.create with a numeric weight exists only from API 28; older devices keep
            // the default typeface. Weight 300 is a light face.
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
    var currentAccount =
        UserConfig.selectedAccount
    /**
     * Created eagerly, unlike the lazy views above, because the constructor always styles and adds
     * it.
     */
    private var soundIv = ImageView(context)
    private var imageViewThumbnail = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var videoWidth: Int =0 ;private var videoHeight: Int =0
    private val rbtvInfoCell by lazy { ReelInfoCell(context,this) }
    private val loadMetrics = RubinoLoadMetrics.Session()
    private var perfPlayRequestTime = 0L
    private var perfReadyLogged = false
    private var stopAutoScroll: Boolean = false
    private var isCommentsOpen: Boolean = false
    /**
     * Runnables posted here always run on the UI thread, so they may touch views directly.
     */
    private val myHandler = Handler(Looper.getMainLooper())
    lateinit var runnable: Runnable
    private var refresh: Runnable? = null
    var lockSpeed2x: Boolean = false
    var speed2x: Boolean = false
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
    val captionBackground by lazy {
        View(context).apply {
            // With three evenly spaced stops, the lower half is a flat translucent black and the
            // upper half fades to fully transparent at the top.
            background =
                GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xAA000000.toInt(), 0xAA000000.toInt(), 0x00000000)
                )
            visibility = View.GONE
        }
    }
    /**
     * Set when a long press in the middle of the player pauses playback.
     */
    var forcePause: Boolean =false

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
    private val soundToggleIv by lazy {
        ImageView(context).apply {
            setPadding(dp(7f), dp(7f), dp(7f), dp(7f))
            val bg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.WHITE) }
            background = android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#1BC9C9C9")), bg, null)
            visibility = View.GONE
        }
    }
    private val pauseOverlay by lazy {
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background =
                GradientDrawable().apply { setColor(0x14000000.toInt()); cornerRadius = 10f }
            setPadding(dp(12f), dp(16f), dp(12f), dp(16f))
            visibility = View.GONE
            // Sound toggle sits on the left, and play-again follows with 12dp on each side.
            addView(soundToggleIv, LinearLayout.LayoutParams(dp(38f), dp(38f)))
            val lp =
                LinearLayout.LayoutParams(dp(60f), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(12f), 0, dp(12f), 0)
                }
            addView(playAgainIv, lp)
        }
    }
    /**
     * Converted from dp to pixels once per cell. At density 2.0, dp2(4f) gives about 8px.
     */
    private val SWIPE_THRESHOLD = dp2(4f)
    private val FLING_THRESHOLD = dp2(8f)
    private val SWIPE_VELOCITY_THRESHOLD = dp2(1f)

    /**
     * Starts at 1, a square frame, until a real media ratio is known.
     */
    internal var currentMediaRatioSize: Float =
        1f

    private val mediaPagerAdapter = MediaPagerAdapter()
    private var currentPageIndex = 0
    private val pageContainers = SparseArray<FrameLayout>()

    private var carouselItems: List<PhotoViewerObject> = emptyList()
    private var bindingCarousel = false
    /**
     * Shared by the cell and thumbnail detectors; it passes false to the swipe helpers, while the
     * player detector passes true. onFling and onScroll return the superclass result, so these
     * gestures are not reported as consumed.
     */
    private val outsideVideoGestureListener = object : GestureDetector.SimpleOnGestureListener() {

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
    internal val mediaContainer: FrameLayout
    private var cellGDetector: GestureDetector? = null
    private var imageViewGDetector: GestureDetector? = null
    private var videoPlayerGDetector: GestureDetector? = null
    private var playerView: PlayerView? = null
    private val pagerIndicator: ScrollingPagerIndicator
    private val mediaPager: ViewPager
    private val overlaysLayout: FrameLayout
    private var heartView: PhotoViewerHeartView? = null
    private val dialogResources = object {}
    private var items = ArrayList<Rubino.AlertItem>()
    private var alert: RubinoBottomUpAlert? = null
    private val MAX_SOURCE_ERROR_RETRIES = 3

    companion object {
        // Rounded corner radius for the media block (px).
        internal val CORNER_RADIUS = dp(16f)

        /**
         * Adds a soft black drop shadow to the given label.
         */
        fun setShadowLayer(view: TextView?) {
            view?.setShadowLayer(
                dpf2(2f), dpf2(1f), dpf2(1f),
                Color.parseColor("#80000000")
            )
        }
    }

    val hasFollowButton: Boolean
    val autoScrollToNext: Boolean

    constructor(
        context: Context,
        hasFollowButton: Boolean,
        autoScrollToNext: Boolean,
        callback: ReelCellDelegate?
    ) : super(context) {
        this.hasFollowButton = hasFollowButton
        this.autoScrollToNext = autoScrollToNext
        this.callback = callback
        // Lets children draw past this cell's bounds; the media itself is clipped separately by
        // its rounded outline.
        clipChildren = false
        clipToPadding = false
        mainLayoutContainer = FrameLayout(context)
        mediaContainer = object : FrameLayout(context) {}


        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the media block is full width, as tall
        // as its content, and pinned to the top.
        mainLayoutContainer.addView(mediaContainer, LayoutHelper.createFrame(-1,-2,Gravity.CENTER_HORIZONTAL or Gravity.TOP))

        addView(
            mainLayoutContainer, LayoutHelper.createFrame(
                -1,
                -1
            )
        )
        mediaContainer.apply {
            // Outline clipping needs API 21; below that the media corners stay square.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, CORNER_RADIUS.toFloat())
                    }
                }
                clipToOutline = true
            }
        }

        // The cell and thumbnail detectors share one listener, and only the player detector reacts
        // to long press.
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
                    if (tapPaused) return
                    // Stops a scrolling parent from taking over the gesture while the finger is
                    // held down.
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
                        // Example: on a 1080px-wide player, x from 270 to 810 pauses and anything
                        // outside plays at 2x. Display width is used when playerView is null.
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

        // The player's own buffering indicator is turned off; the cell has its own progressBar.
        playerView = PlayerView(context).apply {
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        }

        this.setBackgroundColor(RBTVUtils.backgroundColor)
        playerView?.setBackgroundColor(RBTVUtils.backgroundColor)
        initEventListeners()


        // Always returns true, so every touch on the thumbnail is consumed here and only
        // imageViewGDetector interprets it.
        imageViewThumbnail.setOnTouchListener { _, event ->
            event?.let {
                imageViewGDetector?.onTouchEvent(it)
            }
            true
        }
        pagerIndicator = ScrollingPagerIndicator(context ,5,6,true)
            .apply {
                setDotColor(0x80FFFFFF.toInt())
                setSelectedDotColor(Color.WHITE)
                visibility = View.GONE
            }

        mediaPager = ViewPager(context).apply {
            visibility = View.GONE
            // Keeps one page on each side of the current one built.
            offscreenPageLimit = 1
            adapter = mediaPagerAdapter
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    positionIdx: Int,
                    positionOffsetIdx: Float,
                    positionOffsetPixels: Int
                ) {
                    // Ignored for non-carousel posts and for positions past carouselItems. Any
                    // exception from the indicator is dropped, so a scroll callback never
                    // propagates an error.
                    if (!isCarousel()) return
                    if (positionIdx >= carouselItems.size) return
                    try {
                        pagerIndicator.onPageScrolled(positionIdx, positionOffsetIdx)
                    } catch (e: Exception) {
                    }
                }

                override fun onPageSelected(position: Int) {
                    selectPage(position, false)
                }

                // While the pager is dragging or settling, the player is hidden and paused.
                // Playback resumes only once the pager is idle, so a video never plays mid-swipe.
                override fun onPageScrollStateChanged(state: Int) {
                    if (!isCarousel()) return
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        playCurrentPage()
                    } else {
                        playerView?.visibility = View.INVISIBLE
                        pausePlayer()
                    }
                }
            })
        }

        // Add order is draw order. Pager, thumbnail and player sit at the bottom, then the caption
        // gradient, debug text, progress bar and overlays on top.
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
        // Dots are added after the info cell; their vertical position is adjusted by
        // updateIndicatorPosition.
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
        interestedLayout.visibility = View.GONE
        soundIv.run {
            background = context.resources.getDrawable(R.drawable.shape_circle_black_transparent)
            visibility = View.INVISIBLE
            setPadding(dp(13f), dp(13f), dp(13f), dp(13f))
            setColorFilter(RBTVUtils.textColor)
        }
        // Centered 56x56 sound badge. It starts invisible but still takes its place in layout.
        mediaContainer.addView(soundIv, LayoutHelper.createFrame(56, 56, Gravity.CENTER))
        mediaContainer.addView(pauseOverlay, LayoutHelper.createFrame(-2, -2, Gravity.CENTER))
        imageViewCamera.run {
            setImageResource(R.drawable.ic_reels_camera)
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
            setOnClickListener { MainClickHandler.getInstance().addRubinoPost() }
        }
        // Camera icon sits in the top trailing corner: left in RTL locales, right otherwise.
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

        // Added after the overlays so the double-tap heart draws above them.
        heartView = PhotoViewerHeartView(context)
        mediaContainer.addView(heartView, LayoutHelper.createFrame(64, 64, Gravity.CENTER))
        seekBar.apply {
            // Seek progress runs from 0 to 1000, so each step is one thousandth of the bar.
            setMax(1000)
        }

        // Built once per cell from the application activity's last fragment. items is still empty
        // at this point.
        alert =
            RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.lastFragment, null, items)
    }

    /**
     * Lets outside code set or clear the flag that onLongPress sets.
     */
    fun setLongPressed(isLongPressed: Boolean) {
        this.isLongPressed = isLongPressed
    }
}
