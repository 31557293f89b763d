package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import syviRel.ServiceLocator
import androidx.viewpager.widget.ViewPager
import app.rbmain.a.R
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import ir.jallavan.rghapp.rubinoPostSlider.FileLoaderRubinoPost
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rghapp.rubinoPostSlider.RubinoLoadMetrics
import ir.jallavan.rghapp.rubinoPostSlider.RubinoPerfLog
import ir.jallavan.rubinonew.RubinoCore
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum
import ir.iranlms.asemnavideoplayerlibrary.player.PlayerBaseFragment
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity
import ir.velsavan.iptv.fragment.rubino.RubinoController
import ir.velsavan.iptv.helper.GlideHelper
import ir.velsavan.iptv.helper.SpanHelper
import ir.velsavan.iptv.logger.MyLog
import ir.velsavan.iptv.model.RubinoNewPostObject

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.math.roundToInt

import org.melriria.messenger.AccountInstance
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.ui.ActionBar.Theme

/**
 * One reel post cell. It owns an ExoPlayer, reacts to shared audio focus, and observes bookmark
 * changes only while attached.
 */
class ReelCell @JvmOverloads constructor(
    context: Context
) : FrameLayout(context),
    NotificationCenter.NotificationCenterDelegate,
    RubinoAudioFocus.Listener {

    interface ReelCellDelegate {
        fun onDetached(cell: ReelCell)
        fun onVideoEnded(cell: ReelCell)
        fun onSwipeLeft(cell: ReelCell)
        fun onBoostPostClick(post: RubinoNewPostObject)
        fun onCommentShow(cell: ReelCell)
        fun onCommentDismiss(cell: ReelCell)
    }

    private var postObject: RubinoNewPostObject? = null
    private var perfPlayRequestTime: Long = 0
    private var perfReadyLogged: Boolean = false
    private var ducking = false
    private var textViewSpeed: TextView? = null
    private var lockSpeed2x = false
    private var speed2x = false
    private var callback: ReelCellDelegate? = null

    lateinit var myHandler: Handler
        private set
    private var refresh: Runnable? = null

    private var currentPageIndex = 0
    private var hostRetries = 0

    var exoPlayer: SimpleExoPlayer? = null
        private set
    private var photoViewerObject: PhotoViewerObject? = null
    private var lastPlayObject: PhotoViewerObject? = null
    private var lastStreamUrl: String? = null
    private var lastStartPosition: Long = 0L
    private var startPosition: Long = 0L
    private var currentAccount = 0
    private var seekBarStarted = false
    private var forcePause = false
    private var stopAutoScroll = false
    private var isSoundOn = false
    private var focusMuted = false
    private lateinit var loadMetrics: RubinoLoadMetrics.Session

    private lateinit var imageViewThumbnail: ImageView
    private var playerView: PlayerView? = null
    private lateinit var mediaPager: ViewPager
    private lateinit var soundIv: ImageView

    companion object {
        fun setShadowLayer(textView: TextView?) {
            // Radius 2dp, offset 1dp right and 1dp down, black at alpha 0x80 (128 of 255).
            textView?.setShadowLayer(
                AndroidUtilities.dpf2(2f),
                AndroidUtilities.dpf2(1f),
                AndroidUtilities.dpf2(1f),
                Color.parseColor("#80000000")
            )
        }
    }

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
            // Runs when the dialog is confirmed. Throws if postObject or its post has become null
            // by then.
            getRubinoCore().deletePost(null, postObject!!.getPost()!!.getId(), DeletePostCallback())
        }
    }

    private fun showShareBottomSheet() {
        getRubinoCore().shareOrCopyPost(postObject, false, true, false)
    }

    private fun getRubinoCore(): RubinoCore {
        return ServiceLocator.getInstance(currentAccount).rubinoCore
    }

    /**
     * AnimationSet(false) keeps each child's interpolator. Fade-in runs 0–500 ms, and fade-out
     * starts at 1500 ms, so the icon is gone at 2000 ms.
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

    private fun updateSeekBar() {
        refresh?.let {
            myHandler.postDelayed(it, 300)
        }
    }

    private fun initCallBack() {
        refresh?.let {
            myHandler.removeCallbacks(it)
        }
        // The previous runnable is removed first, so a replaced loop stops rescheduling itself.
        refresh = object : Runnable {
            override fun run() {
                val player = exoPlayer ?: return
                if (!seekBarStarted) {
                    if (player.duration > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Progress is on a 0..1000 scale: position 15000 of 60000 ms gives
                            // 250. The product is a Long, so long clips do not overflow.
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
                // Whole seconds left, truncated: 60000 - 15500 = 44500 ms gives 44.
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
                // Repoll delay is 50 ms once the clip is longer than 4000 ms, else duration / 500;
                // a 3000 ms clip repolls every 6 ms and a 4000 ms clip every 8 ms.
                myHandler.postDelayed(
                    this,
                    if (player.duration > 4000) 50 else player.duration / 500
                )
            }
        }
    }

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
        // Volume and 1x speed are applied before the old stream stops. stopPlayer also abandons
        // focus, because playWhenReady is then false.
        isSoundOn = NewRubinoPostListActivity.isSoundOn
        applyPlayerVolume()
        setPlayerSpeedNormal()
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
                    // Encoding keeps '&', '=' or '?' inside filePath or postId from splitting the
                    // query string.
                    val encodedParameters = try {
                        "?url=${URLEncoder.encode(it.filePath, "UTF-8")}&postid=${URLEncoder.encode(it.postId, "UTF-8")}&size=${it.size}"
                    } catch (e: UnsupportedEncodingException) {
                        null
                    }
                    val uri = Uri.parse("ru://${it.getFileDownloadedName()}$encodedParameters")
                    MyLog.e("autoPlay", "autoPlay Video OnLine ${it.postId}")
                    preparePlayer(uri, startPosition)
                } catch (ex: Exception) {
                }
            }
        } ?: run {
            url?.let {
                val uri = Uri.parse(it)
                preparePlayer(uri, startPosition)
            }
        }
    }

    /**
     * With a null uri, no source is prepared, but playWhenReady and the seek still apply to the
     * player's current state.
     */
    private fun preparePlayer(uri: Uri?, seekPosition: Long) {
        if (this.exoPlayer == null) {
            initExoPlayer()
        }
        loadMetrics.start("Reels", uri?.toString())
        initCallBack()
        val videoSource = uri?.let {
            // 100L * 1024 * 1024 = 104,857,600 bytes; 10L * 1024 * 1024 = 10,485,760 bytes.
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

    private fun stopPlayer() {
        exoPlayer?.apply {
            playWhenReady = false
            stop()
        }
        updateAudioFocus()
    }

    /**
     * loadMetrics must be initialised before this runs. stopPlayer runs while exoPlayer is still
     * set, so focus is abandoned before release. The nulled player is rebuilt by the next play
     * request.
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

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.getInstance(currentAccount)
            .addObserver(this, NotificationCenter.rubinoBookmarkPostChanged)
        stopAutoScroll = false
        setLikeComment()

        // The thumbnail covers the cell until playback runs. Carousels hide it and show their
        // pages instead.
        if (exoPlayer == null || exoPlayer?.playWhenReady != true) {
            imageViewThumbnail.visibility = if (isCarousel()) GONE else VISIBLE
            playerView?.alpha = 0f
        }

        postObject?.startViewTime = System.currentTimeMillis()
        // Throws if the post object has no post.
        postObject?.let { AccountInstance.getInstance(currentAccount).rubinoCore.addToJustSeenPostMap(null, it.post!!.id, it.profileIDFromPost) }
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

        // A carousel page may not host the player yet. Up to three retries are posted to the
        // pager's queue, then the player falls back to the media container.
        if (isCarousel() && !movePlayerToPage(currentPageIndex)) {
            if (hostRetries < 3) {
                hostRetries++
                mediaPager.post { tryToPlay() }
                return
            }
            movePlayerToMediaContainer()
        }
        if (isCarousel()) playerView?.visibility = VISIBLE

        // An already playing player is restarted only when it has ended and auto scroll is not
        // stopped.
        if (exoPlayer?.playWhenReady == true) {
            if (stopAutoScroll) return
            if (exoPlayer?.playbackState != Player.STATE_ENDED) return
        }

        // The current carousel media wins over the post's own viewer object. The page's video_url
        // is the last resort.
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

    fun resumeLastPlay() {
        if (exoPlayer == null) {
            return
        }
        if (exoPlayer?.playWhenReady != true) {
            // stop() leaves the player idle with no timeline, so it must be prepared again before
            // resuming.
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
     * Focus loss mutes whatever the user chose. Ducking plays at 20% of the requested level: 1.0
     * becomes 0.2, and 0 stays 0.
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
     * While focus is lost, no request or abandon is made. Only onRubinoAudioFocusGained clears
     * focusMuted.
     */
    private fun updateAudioFocus() {
        if (focusMuted) return

        val audioFocus = RubinoAudioFocus.getInstance()
        val player = exoPlayer
        if (player == null || !isSoundOn || !player.playWhenReady) {
            audioFocus.abandon(this)
            return
        }

        // Buffering leaves the focus as it is, so a stall does not drop focus.
        when (player.playbackState) {
            Player.STATE_READY -> audioFocus.request(this)

            Player.STATE_IDLE,
            Player.STATE_ENDED -> audioFocus.abandon(this)

            else -> {
            }
        }
    }

    /**
     * Transient and permanent losses are treated alike: muted until focus is gained.
     */
    override fun onRubinoAudioFocusLost(transientLoss: Boolean) {
        focusMuted = true
        applyPlayerVolume()
    }

    override fun onRubinoAudioFocusGained() {
        focusMuted = false
        applyPlayerVolume()
    }

    override fun onRubinoAudioFocusDuck(ducked: Boolean) {
        // Repeated duck events with the same value are ignored.
        if (ducking == ducked) return
        ducking = ducked
        applyPlayerVolume()
    }

    fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                val vibrator = AndroidUtilities.getVibrator()
                // Segment timings in ms (100 ms total), amplitudes 1..255, and -1 means no repeat.
                // cancel() stops any pattern still running so the two do not overlap.
                val vibe = VibrationEffect.createWaveform(longArrayOf(75, 10, 5, 10), intArrayOf(5, 20, 110, 20), -1)
                vibrator.cancel()
                vibrator.vibrate(vibe)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Vibrates only on the change into the locked state, not when the lock is repeated.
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

    fun setPlayerSpeed2x() {
        speed2x = true
        textViewSpeed?.text = LocaleController.getString(R.string.rubinoReelSpeed2x)
        textViewSpeed?.visibility = VISIBLE
        exoPlayer?.playbackParameters = PlaybackParameters(2.0f)
        vibrate()
    }

    /**
     * Also clears the lock. playStream calls this, so every new stream starts at 1x.
     */
    fun setPlayerSpeedNormal() {
        lockSpeed2x = false
        speed2x = false
        textViewSpeed?.visibility = INVISIBLE
        exoPlayer?.playbackParameters = PlaybackParameters(1.0f)
    }

    /**
     * Stops but does not release the player; stopAndReleasePlayer does that.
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
}
