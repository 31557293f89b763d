package ir.velsavan.iptv.fragment.rubino.rbtv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.viewpager.widget.ViewPager
import app.rbmain.a.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener
import ir.jallavan.rghapp.rubinoPostSlider.AdaptiveLoadControl
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rghapp.rubinoPostSlider.RubinoLoadMetrics
import ir.jallavan.rghapp.rubinoPostSlider.RubinoPerfLog
import ir.jallavan.rghapp.rubinoPostSlider.ScrollingPagerIndicator
import ir.jallavan.rubinonew.ui.RubinoSharePreview
import ir.jallavan.ui.ActionBar.RubinoCommentDialog
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity
import ir.velsavan.iptv.logger.MyLog
import ir.velsavan.iptv.model.RubinoNewPostObject
import kotlin.math.abs
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.Components.LayoutHelper

/**
 * Full-screen reel cell. It plays one post's video, or steps through a carousel, with an
 * ExoPlayer. It hides its overlays on long press and comment mode, and reports the end of playback
 * to the delegate.
 */
@SuppressLint("ViewConstructor")
class ReelCell(
    context: Context,
    private val autoScrollToNext: Boolean,
    private val callback: ReelCellDelegate?
) : FrameLayout(context), NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {

    private val loadMetrics: RubinoLoadMetrics.Session = RubinoLoadMetrics.Session()

    init {
        // Children may draw outside the cell's bounds.
        clipChildren = false
    }

    private val dialogResources = object : ReelCellDialogResources {
        override val commentIsDone: ((rubinoNewPostObject: RubinoNewPostObject?) -> Unit)? = null

        override val onMentionText: ((username: String?) -> Boolean)? = null

        override val usernameClick: (() -> Unit)? = null
    }

    private val overlaysLayout: FrameLayout = FrameLayout(context)
    private var carouselItems: List<PhotoViewerObject> = emptyList()
    private var currentPageIndex = 0
    private var seekBarStarted: Boolean = false
    private var stopAutoScroll: Boolean = false
    private var isCommentsOpen: Boolean = false
    private var sharePreview: RubinoSharePreview? = null
    var runnable: Runnable? = null
    private var soundIv: ImageView = ImageView(context)
    private var isSoundOn = false
    private var focusMuted = false
    private var seekToProgressPending = 0

    private var seekBarContainer: ViewGroup? = null
    private var toolsLayout: ViewGroup? = null


    /**
     * Touch slop in pixels. A finger move must exceed it before an upward swipe can lock 2x speed.
     */
    private val FLING_THRESHOLD = ViewConfiguration.get(context).scaledTouchSlop

    private var videoPlayerGDetector: GestureDetector? = null
    private var startX = 0f
    private var startY = 0f

    private var playerView: PlayerView? = null

    private val mediaPager: ViewPager = ViewPager(context)
    private val pagerIndicator: ScrollingPagerIndicator = ScrollingPagerIndicator(context)
    private var uiHidden = false
    /** Paused by a tap: releasing the touch must not resume playback. */
    private var tapPaused = false
    var viewCountRunnable: Runnable? = null
    private var lastStreamUrl: String? = null
    private var lastStartPosition = 0L
    private var lastPlayObject: PhotoViewerObject? = null
    private var isLongPressed = false
    var exoPlayer: SimpleExoPlayer? = null
        private set
    private var showLoadingRunnable: Runnable? = null
    private var feedbackIsDone = false
    private var speed2x = false
    private var lockSpeed2x = false
    private var perfPlayRequestTime = 0L
    private var perfReadyLogged = false
    private var sourceErrorRetries = 0
    private val MAX_SOURCE_ERROR_RETRIES = 2

    var postObject: RubinoNewPostObject? = null
        private set
    var forcePause = false
        private set

    /**
     * Bound to the main looper because every posted runnable touches views.
     */
    val myHandler: Handler = Handler(Looper.getMainLooper())

    interface ReelCellDelegate {
        fun onDetached(cell: ReelCell)
        fun onVideoEnded(cell: ReelCell)
        fun onSwipeLeft(cell: ReelCell)
        fun onBoostPostClick(post: RubinoNewPostObject)
        fun onCommentShow(cell: ReelCell)
        fun onCommentDismiss(cell: ReelCell)
    }

    private fun initEventListeners() {

        likeIv.setOnClickListener {
            updateLike()
        }
        optionIv.setOnClickListener {
            onMenuClick()
        }

        commentIv.setOnClickListener {
            MyLog.d("CommentClick", "Clicked")

            // Once set, a finished video no longer advances. Nothing in this class clears the
            // flag.
            stopAutoScroll = true
            callback?.onCommentShow(this)
            val commentDialog = RubinoCommentDialog(UserConfig.selectedAccount, context, postObject, null, dialogResources, true)
            commentDialog.setDelegate(object : RubinoCommentDialog.RubinoCommentDialogDelegate {
                override fun commentIsDone(rubinoNewPostObject: RubinoNewPostObject?) {
                    // Every callback in dialogResources is null, so this does nothing and
                    // onMentionText answers false.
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
            toggleCommentsMode(true)
        }

        commentCountTv.setOnClickListener {
            stopAutoScroll = true
            callback?.onCommentShow(this)
            // This opens the dialog without the delegate or comment mode, so the overlays stay
            // visible while it is open.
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
        // Repeated calls with the same state are ignored, so the visibility is set only on a real
        // change.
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
        lytBottom.setOnTouchListener{ view: View?, motionEvent: MotionEvent ->
            val sp = sharePreview
            // The share preview takes touches only on API 29 and above. Otherwise false is
            // returned and the touch is not consumed.
            Build.VERSION.SDK_INT >= 29 && sp != null && sp.processTouch(motionEvent.getRawX(0).toInt(), motionEvent.getRawY(0).toInt(), motionEvent.action)
        }

        lytBottom.orientation = LinearLayout.VERTICAL
        lytBottom.clipChildren = false
        lytBottom.clipToPadding = false

        toolsLayout = initOptionsVerticalLayout()
        lytBottom.addView(toolsLayout, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT, 0, 0, 12, 44))

        seekBarContainer = initBottomSeekbarLayout()
        lytBottom.addView(seekBarContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))

        return lytBottom
    }

    fun hideViewsOnPausePlayer(hide: Boolean) {
        val visibility = if (hide) GONE else VISIBLE

        uiHidden = hide
        // The page indicator only appears for carousels, and never while the UI is hidden.
        pagerIndicator.visibility = if (hide || !isCarousel()) View.GONE else View.VISIBLE
        rbtvInfoCell.visibility = visibility
        // The feedback layout stays hidden once feedback is given or when the post has no feedback
        // buttons.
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

    private fun initExoPlayer() {
        if (exoPlayer == null) {

            val trackSelector: DefaultTrackSelector = DefaultTrackSelector(context)

            val loadControl = AdaptiveLoadControl(2_000, 12_000, 4_000)

            exoPlayer = SimpleExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build()
            // Without repeat, a reel reaches STATE_ENDED and can move to the next one. With
            // REPEAT_MODE_ALL it loops and never ends.
            exoPlayer?.repeatMode = if (autoScrollToNext) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL

        }
        val player = exoPlayer

        player?.playWhenReady = true

        playerView?.let {
            it.player = exoPlayer

            it.useController = false

            it.resizeMode = com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            it.setBackgroundColor(Color.TRANSPARENT)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val player = exoPlayer
                    if (player != null) {
                        val duration = player.duration
                        // C.TIME_UNSET marks an unknown duration. A seek computed from it would be
                        // meaningless.
                        if (duration == C.TIME_UNSET) {
                            // Duration not known yet: keep the progress and seek
                            // once the player reports its state.
                            seekToProgressPending = progress
                        } else {
                            // Progress is in thousandths of the duration. For example, progress
                            // 250 of a 40,000 ms video seeks to 10,000 ms.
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

        playerView?.videoSurfaceView?.setOnTouchListener { _, event ->
            if (event != null) {
                videoPlayerGDetector?.onTouchEvent(event)
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    val wasLongPressed = isLongPressed
                    isLongPressed = false
                    // A locked 2x speed survives lifting the finger.
                    if (lockSpeed2x && speed2x) {
                        return@setOnTouchListener true
                    }
                    if (tapPaused) {
                        // A tap paused playback: the release must not resume it
                        // or change the layout.
                        return@setOnTouchListener true
                    }
                    setPlayerSpeedNormal()
                    // Only a pause caused by a long press resumes on release.
                    if (forcePause && wasLongPressed) {

                        resumePlayer()
                        forcePause = false

                    }
                    hideViewsOnPausePlayer(false)
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    // Cleared on every new gesture, so a previous gesture's consumption never
                    // carries over.
                    downConsumed = false
                    if (lockSpeed2x && speed2x) {
                        // A tap on the surface releases an active speed lock.
                        downConsumed = true
                        setSpeed2xLocked(false)
                    }
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    val x = event.x - startX
                    val y = event.y - startY

                    // Mostly vertical, upward (negative y), beyond touch slop, and only while
                    // already at 2x.
                    if (abs(y) > abs(x) && y < 0 && abs(y) > FLING_THRESHOLD && speed2x) {
                        // Lock the 2x speed
                        setSpeed2xLocked(true)
                    }
                }
            }
            // The surface always consumes the touch, so it receives the whole gesture through to
            // UP or CANCEL.
            true
        }
        progressBar.visibility = GONE

        exoPlayer?.addListener(object : Player.EventListener {

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Only transitions with reason 0 reset the seek bar and re-arm the view count.
                if (reason == 0) {
                    viewCountRunnable = null
                    if (exoPlayer?.playbackState == Player.STATE_READY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            seekBar.setProgress(0, false)
                        else
                            seekBar.progress = 0

                        viewCountRunnable = Runnable { callViewCount(postObject) }

                        // Counting waits 3 s for videos longer than 3 minutes (180,000 ms),
                        // otherwise 1 s. An unknown duration (C.TIME_UNSET) counts as short.
                        myHandler.postDelayed(viewCountRunnable!!, if (exoPlayer!!.duration > 3 * 60 * 1000) 3000L else 1000L)
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                // A failed stream must not be counted as viewed.
                cancelViewCount()

                // Retry the stream a limited number of times after a source error.
                if (error.type == ExoPlaybackException.TYPE_SOURCE
                    && sourceErrorRetries < MAX_SOURCE_ERROR_RETRIES) {
                    // After two retries errors are left alone. The counter is reset on
                    // STATE_READY, so each successful load gets a fresh budget.
                    sourceErrorRetries++
                    playStream(lastPlayObject, lastStreamUrl, lastStartPosition)
                }
            }

            // ExoPlayer passes playWhenReady as the first argument, so isPlaying means "should
            // play", not "is rendering".
            override fun onPlayerStateChanged(isPlaying: Boolean, playbackState: Int) {
                loadMetrics.onState(isPlaying, playbackState)
                updateAudioFocus()

                if (playbackState == Player.STATE_BUFFERING) {
                    // The previous pending spinner is cancelled first so only one can be queued.
                    if (showLoadingRunnable != null)
                        myHandler.removeCallbacks(showLoadingRunnable!!)

                    showLoadingRunnable = Runnable { progressBar.visibility = VISIBLE }

                    // The spinner only appears after 1 s of continuous buffering, so short stalls
                    // do not flash it.
                    myHandler.postDelayed(showLoadingRunnable!!, 1000L)
                } else {
                    progressBar.visibility = GONE
                    if (showLoadingRunnable != null) {
                        myHandler.removeCallbacks(showLoadingRunnable!!)
                        showLoadingRunnable = null
                    }
                }

                // When playback is not wanted and not force-paused, the player view is made
                // invisible. Single videos show the thumbnail instead; carousels show nothing over
                // the pager.
                if (!isPlaying && !forcePause) {
                    imageViewThumbnail.visibility = if (isCarousel()) GONE else VISIBLE
                    playerView?.apply {
                        alpha = 0.0f
                    }
                }

                if (playbackState == Player.STATE_READY) {
                    sourceErrorRetries = 0
                    // Latency is logged once per play request, and only when a request time was
                    // recorded.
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
                        // The view count is not rescheduled while one is already pending.
                        if (viewCountRunnable == null) {
                            viewCountRunnable = Runnable { callViewCount(postObject) }

                            myHandler.postDelayed(viewCountRunnable!!, if (exoPlayer!!.duration > 3 * 60 * 1000) 3000L else 1000L)
                        }
                    }

                    // Posted to the view's queue rather than hidden inside the state callback.
                    playerView?.post {
                        imageViewThumbnail.visibility = GONE
                    }
                }

                // A pending seek of 0 means none. A drag to 0 before the duration was known is
                // therefore not replayed.
                if ((playbackState == Player.STATE_READY || playbackState == Player.STATE_IDLE) && seekToProgressPending != 0) {
                    // Example: pending 500 with a duration of 60,000 ms seeks to 30,000 ms.
                    val seekTo = (exoPlayer!!.duration * seekToProgressPending / 1000).toInt()
                    exoPlayer!!.seekTo(seekTo.toLong())
                    seekToProgressPending = 0
                }
                if (isPlaying && playbackState == Player.STATE_ENDED) {
                    viewCountRunnable = null
                    if (!stopAutoScroll) {
                        // A carousel moves to its next page first. Only the last page, or a single
                        // video, reports the end to the delegate.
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

    private fun callViewCount(post: RubinoNewPostObject?) {
        MyLog.e("callViewCount", "postId ${post?.post?.id}")
    }

    fun setVolume(isSoundOn: Boolean, skipAnimation: Boolean = false) {
        // Unchanged requests return early, leaving the shared NotificationCenter flag and the icon
        // untouched.
        if (isSoundOn == this.isSoundOn) return
        NewRubinoPostListActivity.isSoundOn = isSoundOn
        this.isSoundOn = isSoundOn
        // An explicit sound choice overrides any mute imposed by audio focus.
        focusMuted = false
        applyPlayerVolume()
        updateAudioFocus()
        updateSoundToggleIcon()
        // No fade animation while paused by a tap, or when the caller asks to skip it.
        if (!tapPaused && !skipAnimation) {
            soundIv.startAnimation(fadeAnimation(soundIv, if (isSoundOn) R.drawable.rubino_igtv_unmute else R.drawable.rubino_igtv_mute))
        }
    }

    private var downConsumed = false

    interface ReelCellDialogResources {
        val commentIsDone: ((rubinoNewPostObject: RubinoNewPostObject?) -> Unit)?

        val onMentionText: ((username: String?) -> Boolean)?

        val usernameClick: (() -> Unit)?
    }
}
