package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.rbmain.a.R
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.jallavan.rghapp.rubinoPostSlider.ScrollingPagerIndicator
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum
import ir.jallavan.rubinonew.ui.RubinoSharePreview
import ir.velsavan.iptv.helper.GlideHelper
import ir.velsavan.iptv.model.RubinoNewPostObject

import org.melriria.messenger.AccountInstance
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.ViewHelper

class ReelCell(context: Context) : FrameLayout(context), NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {

    companion object {
        fun setShadowLayer(view: TextView?) {
            // The shadow colour is 50% transparent black.
            view?.setShadowLayer(AndroidUtilities.dpf2(2f), AndroidUtilities.dpf2(1f), AndroidUtilities.dpf2(1f), Color.parseColor("#80000000"))
        }
    }

    var currentAccount = 0
    var postObject: RubinoNewPostObject? = null
        private set

    private var exoPlayer: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null

    private lateinit var imageViewThumbnail: ImageView

    private lateinit var myHandler: Handler

    private var photoViewerObject: PhotoViewerObject? = null
    private var textViewSpeed: TextView? = null
    lateinit var mediaContainer: FrameLayout
    private lateinit var mediaPager: ViewPager
    private lateinit var pagerIndicator: ScrollingPagerIndicator
    private lateinit var mediaPagerAdapter: MediaPagerAdapter
    private lateinit var pageContainers: SparseArray<FrameLayout>
    private lateinit var carouselItems: List<PhotoViewerObject>
    private var currentPageIndex = 0
    private var lastPlayObject: PhotoViewerObject? = null
    private var bindingCarousel = false
    private var seekBarStarted = false
    private var startPosition: Long = 0
    private var refresh: Runnable? = null
    private var viewCountRunnable: Runnable? = null
    private var forcePause = false
    private var sharePreview: RubinoSharePreview? = null
    private var hostRetries = 0
    private var soundIv: ImageView? = null
    private var seekToProgressPending = 0
    private var uiHidden = false

    private fun initBottomSeekbarLayout(): FrameLayout {
        val frameLayout = FrameLayout(context)

        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL

        val progressDrawable = seekBar.progressDrawable
        progressDrawable.setColorFilter(RBTVUtils.getTextColor(), PorterDuff.Mode.SRC_IN)
        seekBar.thumb.setColorFilter(RBTVUtils.getTextColor(), PorterDuff.Mode.SRC_IN)
        linearLayout.addView(seekBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER))


        // The gradient runs from fully transparent to about 10% black behind the seek bar.
        val background = Theme.createGradientDrawable(Color.parseColor("#00000000"), Color.parseColor("#1a000000"))

        seekBar.setPadding(0, AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(8f))
        seekBar.background = background

        textProgress.setTextColor(RBTVUtils.getTextColor())
        linearLayout.addView(textProgress, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER))
        textProgress.visibility = View.GONE

        val textView = ViewHelper.createTextViewRubino(context, 12, Color.WHITE, false)
        textView.text = LocaleController.getString(R.string.rubinoReelSpeed2x)
        // INVISIBLE keeps the label's space reserved, so showing it does not shift the layout.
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
        // Clipping is disabled so the share preview can draw outside this column.
        linearLayout.clipChildren = false
        linearLayout.clipToPadding = false

        linearLayout.addView(initImageTextLayout(likeIv, likeCountTv), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 0f))
        likeCountTv.setPadding(AndroidUtilities.dp(4f), AndroidUtilities.dp(0f), AndroidUtilities.dp(4f), AndroidUtilities.dp(10f))

        linearLayout.addView(initImageTextLayout(commentIv, commentCountTv), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f))
        shareIv.setPadding(AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f), 0)

        val shareLayout = FrameLayout(context)
        shareLayout.clipChildren = false
        shareLayout.clipToPadding = false

        sharePreview = RubinoSharePreview(context, currentAccount)

        sharePreview!!.setMenuOffset(32, 50)

        sharePreview!!.setDelegate(object : RubinoSharePreview.Delegate {
            override fun onDialogSelected(did: Long) {
                // Sharing is skipped when no post is bound.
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

    fun setData(photoViewerObject: PhotoViewerObject?, postObject: RubinoNewPostObject, startPosition: Long, viewTimeOut: Long) {
        this.photoViewerObject = photoViewerObject
        this.postObject = postObject
        // soundIv must already be set here; the !! operator throws otherwise.
        this.soundIv!!.visibility = View.INVISIBLE
        debugText.text = ""
        if (sharePreview != null) {
            sharePreview!!.reset()
        }
        captionBackground.visibility = View.GONE
        // The cell is rebound to a new post, so playback and pending callbacks from the previous
        // post are stopped first.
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


        // A post without a slide object gets an empty carousel, so getOrNull below yields null.
        carouselItems = postObject.photoSlideObject?.photos ?: emptyList()
        val startIndex = resolveStartIndex(postObject)
        currentPageIndex = startIndex


        hostRetries = 0


        // This keeps the post's slide index in step with the page being shown.
        postObject.photoSlideObject?.currentIndex = startIndex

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
        // The post thumbnail is used when the media has no image path.
        if (thumbnailPath == null) {
            thumbnailPath = postObject.postThumbnail
        }
        applyPlayerLayoutParams()
        imageViewThumbnail.layoutParams = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT.toFloat(), mediaHeight(), Gravity.CENTER)
        GlideHelper.loadWithColorPlaceHolderFitCenter(context, imageViewThumbnail, thumbnailPath, RBTVUtils.getBackgroundColor())
        // A carousel draws its own pages, so the single thumbnail is hidden.
        imageViewThumbnail.visibility = if (isCarousel()) View.GONE else View.VISIBLE
        if (playerView != null) {
            playerView!!.alpha = 0f
        }
        // The requested start position is kept only when it is positive and, if viewTimeOut is
        // non-negative, smaller than it; otherwise playback starts at 0. For example, 5000 with a
        // viewTimeOut of 4000 becomes 0, while 5000 with -1 is kept.
        this.startPosition = if (startPosition > 0 && (viewTimeOut < 0 || startPosition < viewTimeOut)) startPosition else 0


        setLikeComment()

        rbtvInfoCell.setData(postObject)
        likeIv.updateIcon(postObject.isLiked, false)

        val startPositionNew = if (startPosition > 0) startPosition else 0
        updateSeekBarVisibility(viewTimeOut)
        if (startPositionNew >0 && viewTimeOut >0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Progress is scaled by 1000 per unit of viewTimeOut. For example, 3000 of 12000
                // gives 250. The guard above keeps both values positive, so there is no division
                // by zero.
                seekBar.setProgress((1000 * startPositionNew / viewTimeOut).toInt(), true)
            } else {
                seekBar.progress = (1000 * startPositionNew / viewTimeOut).toInt()
            }
        }

        var marginBottom = 0f
        val layoutParams = rbtvInfoCell.layoutParams as MarginLayoutParams
        val feedbackButtons = postObject.getFeedbackButtons();
        if (feedbackButtons != null && !feedbackButtons.isEmpty())
            marginBottom = 60f;
        // The info cell sits 48dp above the bottom, or 108dp when feedback buttons exist.
        layoutParams.bottomMargin = AndroidUtilities.dp((48 + marginBottom).toFloat())
        rbtvInfoCell.layoutParams = layoutParams


        // This must run after the margin update above, because it copies the info cell's bottom
        // margin.
        updateIndicatorPosition()

        val feedbackButtons1 = postObject.getFeedbackButtons()
        if (feedbackButtons1 != null && !feedbackButtons1.isEmpty()) {
            interestedLayout?.visibility = View.VISIBLE;

        } else {
            interestedLayout?.visibility = View.GONE;
        }
    }


    private fun currentMedia(): PhotoViewerObject? =
        if (isCarousel()) carouselItems.getOrNull(currentPageIndex) else photoViewerObject

    /**
     * The height is the width multiplied by 16/9. For example, 360 gives 640.
     */
    private fun mediaHeight(): Float =
        AndroidUtilities.px(AndroidUtilities.getScreenWidth()) * 16 / 9f

    private fun applyPlayerLayoutParams() {
        playerView?.layoutParams = LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT.toFloat(), mediaHeight(), Gravity.CENTER
        )
    }

    private fun setupCarousel(index: Int) {
        // selectPage returns early while this flag is set, so page selections triggered by the
        // adapter refresh or setCurrentItem below do not release the player. The finally block
        // clears the flag even if binding throws.
        bindingCarousel = true
        try {
            // The player is moved back to mediaContainer before the page containers are cleared,
            // so it is never left inside a discarded page.
            movePlayerToMediaContainer()
            pageContainers.clear()
            mediaPagerAdapter.notifyDataSetChanged()

            if (isCarousel()) {
                mediaPager.visibility = View.VISIBLE
                pagerIndicator.setDotCount(carouselItems.size)
                mediaPager.setCurrentItem(index, false)
                pagerIndicator.setCurrentPosition(index)
                // When the UI is hidden, the indicator stays hidden as well.
                pagerIndicator.visibility = if (uiHidden) View.GONE else View.VISIBLE
                // The player stays hidden here; a page is shown only after it is selected.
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
        // Nothing is adjusted unless both views use margin layout params.
        val infoLp = rbtvInfoCell.layoutParams as? MarginLayoutParams ?: return
        val indLp = pagerIndicator.layoutParams as? MarginLayoutParams ?: return
        if (indLp.bottomMargin != infoLp.bottomMargin) {
            indLp.bottomMargin = infoLp.bottomMargin
            pagerIndicator.layoutParams = indLp
        }
        // Lift the indicator above the info cell.
        pagerIndicator.translationY = -(rbtvInfoCell.height + AndroidUtilities.dp(6f)).toFloat()
    }


    private fun movePlayerToPage(index: Int): Boolean {
        val pv = playerView ?: return false
        val container = pageContainers.get(index) ?: return false
        // If the player is already on this page, it is not re-added. The method returns false when
        // there is no player or the page container does not exist yet.
        if (pv.parent === container) return true
        (pv.parent as? ViewGroup)?.removeView(pv)
        container.addView(pv)
        applyPlayerLayoutParams()
        return true
    }

    private fun movePlayerToMediaContainer() {
        val pv = playerView ?: return
        if (pv.parent === mediaContainer) return
        (pv.parent as? ViewGroup)?.removeView(pv)
        // indexOfChild returns -1 when the thumbnail is not a child. The player then goes to index
        // 0; otherwise it sits directly above the thumbnail.
        val insertAt = (mediaContainer.indexOfChild(imageViewThumbnail) + 1).coerceAtLeast(0)
        mediaContainer.addView(pv, insertAt)
        applyPlayerLayoutParams()
    }

    private fun selectPage(index: Int, force: Boolean) {
        if (bindingCarousel) return
        if (index !in carouselItems.indices) return
        // force re-selects the current index. Indices outside carouselItems are always ignored.
        if (!force && index == currentPageIndex) return

        clearTapPause()
        // The previous page's player is released before the current media changes, so it cannot
        // keep playing under the new page.
        stopAndReleasePlayer()
        playerView?.visibility = View.INVISIBLE
        playerView?.alpha = 0f
        currentPageIndex = index
        hostRetries = 0
        postObject?.photoSlideObject?.currentIndex = index

        val media = carouselItems[index]
        photoViewerObject = media
        // A newly selected page always plays from the beginning, with no pending seek.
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
        // Passing -1 leaves no fallback duration, so only the file's own video duration can hide
        // the bar.
        updateSeekBarVisibility(-1)
    }

    private fun playCurrentPage() {
        val media = currentMedia()
        if (media == null || !media.isVideo) {
            playerView?.visibility = View.INVISIBLE
            return
        }
        // A prepared player is reused only for the same media object, compared by identity, and
        // only when it is not force-paused. Otherwise playback is set up again.
        if (exoPlayer != null && lastPlayObject === media && isPrepared() && !forcePause) {
            movePlayerToPage(currentPageIndex)
            playerView?.visibility = View.VISIBLE
            resumeLastPlay()
        } else {
            tryToPlay()
        }
    }

    private fun updateSeekBarVisibility(viewTimeOut: Long) {
        seekBar.visibility = View.VISIBLE
        val postFileObject =
            postObject?.post?.file_list?.getOrNull(currentPageIndex) ?: return
        // When there is no video duration, viewTimeOut is converted to whole seconds. For example,
        // 3500 gives 3. A viewTimeOut of -1 gives 0, which keeps the seek bar visible.
        val duration = postFileObject.video_file?.duration ?: (viewTimeOut / 1000).toInt()
        // Videos lasting 1 to 3 seconds, and all pictures, hide the seek bar.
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

    fun showProgress(photoViewerObject: PhotoViewerObject?) {
        debugText.text = ""
    }

}
