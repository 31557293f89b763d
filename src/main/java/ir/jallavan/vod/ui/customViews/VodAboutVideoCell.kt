/*
 * Renders the "about" section of a video-on-demand item: a one-tab header strip over a thin line,
 * then an inflated layout holding the description, cast credits and action icons. setData must be
 * called with a media entity before anything item-specific appears. It fills the description,
 * wish-list, follow and like icons, and it schedules the tab label. The cast text is rebuilt from
 * that entity on every measure, because its ellipsizing depends on the view's measured width. Taps
 * on the action icons flip the cell's own flags and the entity's fields, animate the icon, and
 * report the change through ActionOnMediaListener.
 */
package ir.jallavan.vod.ui.customViews

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.rbmain.a.R

import ir.jallavan.vod.domain.model.VodRoleCastsEntity
import ir.jallavan.vod.domain.model.input.ActionOnMediaInput.Action
import ir.jallavan.vod.domain.model.output.VodMediaEntity
import ir.jallavan.vod.ui.activity.castList.VodCastListViewFragment
import ir.jallavan.vod.ui.activity.relatedMovieList.VodCastMediasFragment
import ir.velsavan.iptv.UIView.CustomProgressView
import ir.velsavan.iptv.helper.FlavorHelper
import ir.velsavan.iptv.helper.SpanHelper

import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.UserConfig
import org.melriria.messenger.databinding.VodAboutVideoCellBinding
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.Bulletin
import org.melriria.ui.Components.DarkThemeResourceProvider
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.ViewHelper

/**
 * The cell is its own click listener for every action icon, and onClick tells them apart by view
 * id.
 */
class VodAboutVideoCell(val mContext: Context) : LinearLayout(mContext), View.OnClickListener {
    private var scrollSlidingTextTabStrip: VodScrollSlidingTextTabStrip? = null
    private var shadowLine: View? = null
    private var descriptionTextView: TextView? = null
    private var shareIcon: View? = null
    private var vodMedia: VodMediaEntity? = null
    private var likeIcon: ImageView? = null
    private var dislikeIcon: ImageView? = null
    private var downloadIcon: ImageView? = null
    private var downloadContainer: FrameLayout? = null
    private var followIcon: ImageView? = null
    private var addToWishListIcon: ImageView? = null
    private var moreIcon: ImageView? = null
    private var moreTextView: TextView? = null
    private var moreLinearLayout: LinearLayout? = null
    /**
     * likeIsSelected and dislikeIsSelected mirror vodMedia.likeStatus, and the code never lets
     * both be true at once. setData resets them, and onClick keeps them in step with the entity.
     */
    private var likeIsSelected = false
    private var dislikeIsSelected = false
    private var starringTitleTextView: TextView? = null
    private var listener: ActionOnMediaListener? = null


    /**
     * The layout is inflated lazily without a parent, so it only appears on screen once initViews
     * adds its root to this LinearLayout.
     */
    private val binding: VodAboutVideoCellBinding by lazy {
        VodAboutVideoCellBinding.inflate(LayoutInflater.from(context))
    }

    private val contentView: ConstraintLayout by lazy {
        binding.root
    }


    private val likeScaleAnimationListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            likeIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vod_like_fill1))
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    private  val dislikeScaleAnimationListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                dislikeIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vod_dislike_fill2))
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }

    private val bookmarkScaleAnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            addToWishListIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vod_bookmark_fill))
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    /**
     * Stays false until init finishes. After that, showShareIntent clears it for one second after
     * each share dialog so that repeated taps are ignored.
     */
    private var isShareButtonEnabled: Boolean = false


    /**
     * Created on first use, then placed inside downloadContainer by initViews and kept hidden
     * there.
     */
    val radialProgress: CustomProgressView by lazy {
        CustomProgressView(context)
    }


    init {
        // LinearLayout skips drawing its own content by default, and this call turns that drawing
        // back on.
        setWillNotDraw(false)
        initViews()
        // Sharing becomes possible only after every view has been wired up.
        isShareButtonEnabled = true
    }

    private fun initViews() {
        orientation = VERTICAL

        // tab strip and delimiter view
        val dcAndDelimiterFrameLayout = FrameLayout(context)
        scrollSlidingTextTabStrip = createScrollingTextTabStrip(context)

        // The tab strip and the one-pixel line share a FrameLayout. The line's vertical position
        // is set later in onMeasure, once the strip has a real height.
        dcAndDelimiterFrameLayout.addView(scrollSlidingTextTabStrip, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP or Gravity.LEFT))
        // The strip starts with no tabs, and setData adds the only one.
        scrollSlidingTextTabStrip?.finishAddingTabs()

        shadowLine = View(context)
        shadowLine?.setBackgroundColor(-0xd9d9da)
        dcAndDelimiterFrameLayout.addView(shadowLine, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1f))
        addView(dcAndDelimiterFrameLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))


        // The inflated root goes below the tab header, and every view looked up below comes from
        // that inflated layout.
        addView(contentView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        descriptionTextView = contentView?.findViewById(R.id.video_description)

        descriptionTextView?.apply {
            typeface = ResourcesCompat.getFont(context, R.font.iran_yekan)
        }

        likeIcon = contentView?.findViewById(R.id.like_icon)
        downloadIcon = contentView?.findViewById(R.id.download_icon)
        downloadContainer = contentView?.findViewById(R.id.downloadContainer)
        downloadContainer?.apply {
            addView(radialProgress)
        }
        radialProgress?.apply {
            setProgressColor(Color.RED, Color.RED)
            // The progress view is hidden here and has no other visibility change in this class.
            visibility = View.GONE
            setSize(44, 3)

        }

        addToWishListIcon = contentView?.findViewById(R.id.add_to_list_icon)
        followIcon = contentView?.findViewById(R.id.follow_icon)
        dislikeIcon = contentView?.findViewById(R.id.dislike_icon)
        shareIcon = contentView?.findViewById(R.id.share_icon)
        moreIcon = contentView?.findViewById(R.id.moreIcon)
        moreTextView = contentView?.findViewById(R.id.moreTextview)
        moreTextView?.apply {
            typeface = ResourcesCompat.getFont(context, R.font.iran_yekan)
        }
        moreLinearLayout = contentView?.findViewById(R.id.moreLinearLayout)
        starringTitleTextView = contentView?.findViewById(R.id.video_starring)
        starringTitleTextView?.apply {
            typeface = ResourcesCompat.getFont(context, R.font.iran_yekan)
        }


        moreTextView?.text = LocaleController.getString("vod_more", R.string.vod_more)

        shareIcon?.setOnClickListener(this)
        addToWishListIcon?.setOnClickListener(this)
        followIcon?.setOnClickListener(this)
        likeIcon?.setOnClickListener(this)
        downloadIcon?.setOnClickListener(this)
        // MULTIPLY tints the download icon by multiplying its pixels with the given colour.
        downloadIcon?.setColorFilter(PorterDuffColorFilter(Color.parseColor("#636363"), PorterDuff.Mode.MULTIPLY))
        dislikeIcon?.setOnClickListener(this)
        moreLinearLayout?.setOnClickListener(this)
        // Without LinkMovementMethod, the clickable cast-name spans built in generateStarringText
        // would not respond to taps.
        starringTitleTextView?.movementMethod = LinkMovementMethod.getInstance()

        // An empty listener makes the cell clickable, so taps on its blank areas are consumed here
        // instead of reaching the views beneath it.
        setOnClickListener { }


        // In the kids flavor the whole row of action icons is hidden, so none of the like, follow,
        // wish-list, share or download handlers can be reached.
        contentView.findViewById<LinearLayout>(R.id.actionsContainerLayout).visibility = if (FlavorHelper.isKids()) View.GONE else View.VISIBLE

    }

    /**
     * The listener is optional. Without one, taps still update the icons and vodMedia, but nothing
     * outside the cell is notified.
     */
    fun setActionOnMediaListener(listener: ActionOnMediaListener) {
        this.listener = listener
    }

    private fun createScrollingTextTabStrip(context: Context): VodScrollSlidingTextTabStrip {
        val sCrollSlidingTextTabStrip = VodScrollSlidingTextTabStrip(context)
        // Tab id 0 matches the single tab that setData adds, so that tab starts out selected.
        sCrollSlidingTextTabStrip.setInitialTabId(0)
        sCrollSlidingTextTabStrip.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))
        return sCrollSlidingTextTabStrip
    }

    fun setData(vodMedia: VodMediaEntity) {
        this.vodMedia = vodMedia
        val isDownloadVisible = vodMedia.isDownloadAllowed == true && false
        // setData always hides the download area, whatever the entity says.
        downloadContainer?.visibility = View.GONE

        // Tabs are cleared and the new tab is added 20 ms later on the UI thread.
        AndroidUtilities.runOnUIThread({
            // Old tabs are removed first, so repeated setData calls always leave exactly one tab
            // with id 0. Its label depends on the media type: series and episode have their own
            // strings, and every other type gets the generic video label.
            scrollSlidingTextTabStrip?.removeTabs()
            when(vodMedia.mediaType) {
                VodMediaEntity.MediaType.SERIES -> {
                    scrollSlidingTextTabStrip?.addTextTab(0, LocaleController.getString("vod_about_series", R.string.vod_about_series))
                }
                VodMediaEntity.MediaType.EPISODE -> {
                    scrollSlidingTextTabStrip?.addTextTab(0, LocaleController.getString("vod_episode_abs", R.string.vod_episode_abs))
                }
                else -> {
                    scrollSlidingTextTabStrip?.addTextTab(0, LocaleController.getString("vod_about_video", R.string.vod_about_video))
                }
            }
        } , 20)


        // Picks the first non-empty description. For example, a full description of "" and a short
        // one of "Drama" shows "Drama". Only when both are null does the text become empty.
        descriptionTextView?.text = vodMedia.fullDescription?.takeIf { it.isNotEmpty() } ?: vodMedia.shortDescription ?: ""
        // The view is hidden only when both descriptions are null or empty, which matches the case
        // where the text above would show nothing.
        descriptionTextView?.visibility = if (vodMedia.fullDescription.isNullOrEmpty() && vodMedia.shortDescription.isNullOrEmpty()) View.GONE else View.VISIBLE

        addToWishListIcon?.setImageResource(if (vodMedia.inWishList) R.drawable.vod_bookmark_fill else R.drawable.vod_bookmark_stroke)
        followIcon?.setImageResource(if (vodMedia.isFollowing) R.drawable.vod_follow_fill else R.drawable.vod_follow_stroke)



        // Any status other than Liked or Disliked clears both flags and shows both icons unfilled.
        when (vodMedia.likeStatus) {
            VodMediaEntity.LikeStatus.Liked -> {
                likeIsSelected = true
                dislikeIsSelected = false
                likeIcon?.setImageResource(R.drawable.vod_like_fill1)
                dislikeIcon?.setImageResource(R.drawable.vod_dislike_stroke)
            }
            VodMediaEntity.LikeStatus.Disliked -> {
                dislikeIsSelected = true
                likeIsSelected = false
                dislikeIcon?.setImageResource(R.drawable.vod_dislike_fill2)
                likeIcon?.setImageResource(R.drawable.vod_like_stroke)
            }
            else -> {
                likeIsSelected = false
                dislikeIsSelected = false
                dislikeIcon?.setImageResource(R.drawable.vod_dislike_stroke)
                likeIcon?.setImageResource(R.drawable.vod_like_stroke)
            }
        }


    }



    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Nothing is laid out for casts until setData has stored an entity.
        if (vodMedia != null) {
            // The cast lines are rebuilt on every measure because generateStarringText ellipsizes
            // against the starring view's current width. Before that view has a width, the text
            // may come out empty.
            setCastsData()
            scrollSlidingTextTabStrip?.let {
                val margin = AndroidUtilities.dp(8f)
                // Places the line just above the tab indicator. For example, a 144 px strip with a
                // 6 px slide bar gives a top margin of 144 − 9 = 135 px.
                val height = (it.height - it.slideBarHeight * 1.5).toInt()
                ir.jallavan.common.utils.LayoutHelper.setMargins(shadowLine, margin, height, AndroidUtilities.dp(8f), 0)
                // Raising the strip above its sibling makes it draw over the line wherever they
                // overlap.
                it.bringToFront()
            }
        }
    }

    private fun setCastsData() {
        // A null or empty cast list hides both the credits text and the "more" row, which is the
        // entry point to the full cast list.
        if (vodMedia?.castsData == null || vodMedia?.castsData?.isEmpty() == true) {
            starringTitleTextView?.visibility = View.GONE
            moreLinearLayout?.visibility = View.GONE
        } else {
            starringTitleTextView?.visibility = View.VISIBLE
            moreLinearLayout?.visibility = View.VISIBLE
        }

        val stringBuilder = SpannableStringBuilder()


        // Joins one line per role with "\n", and no newline follows the last role. A role whose
        // text comes back empty still gets its separator, so it leaves a blank line.
        vodMedia?.castsData?.forEachIndexed { index, castData ->
            stringBuilder.append(generateStarringText(castData))
            if (index != vodMedia?.castsData?.size!!.minus(1)) {
                stringBuilder.append("\n")
            }
        }

        starringTitleTextView?.text = stringBuilder
        // Relayout is requested because the new text can change the view's height.
        starringTitleTextView?.requestLayout()


    }

    private fun generateStarringText(roleCastsEntity : VodRoleCastsEntity) : CharSequence {
        starringTitleTextView?.paint?.apply {
            isLinearText = true
        }

        // Each line starts with the role followed by a colon and a space. That prefix is measured
        // so the cast names get the remaining width.
        val titleText = "${roleCastsEntity.role}: "
        val spanTextString = SpannableStringBuilder(titleText)


        var ellipsizedSpan : CharSequence? = null
        val widths = FloatArray(titleText.length)
        starringTitleTextView?.paint?.getTextWidths(titleText, widths)
        val charactersWidth = widths.sum()
        // The space left for names is the view's width minus the prefix width minus 30 px. For
        // example, 600 px − (120 + 30) leaves 450 px. The value is null only when the starring
        // view is missing.
        val ellipsizeWidth = starringTitleTextView?.let {  it.width - (charactersWidth + 30) }
        // Each named cast member becomes a link span that opens that person's media list by
        // castId. Entries without a name map to null.
        val listOfSpans = roleCastsEntity.casts?.map { castEntity->
            if (castEntity.castName != null) {
                SpanHelper.makeLinkSpanSimple(SpannableString(castEntity.castName)) {
                    ApplicationLoader.applicationActivity.presentFragment(VodCastMediasFragment(castEntity.castId))
                }
            } else null
        }
        val spannedCasts = AndroidUtilities.concat("، ", listOfSpans)
        if (ellipsizeWidth != null) {
            // Names that don't fit in the available width are cut at the end with an ellipsis.
            ellipsizedSpan = TextUtils.ellipsize(spannedCasts, starringTitleTextView?.paint, ellipsizeWidth, TextUtils.TruncateAt.END)
        }

        // If the view is missing or ellipsizing leaves nothing, the whole role line is dropped and
        // an empty string is returned.
        if (ellipsizedSpan != null && ellipsizedSpan.isNotEmpty()) {
            spanTextString.append(ellipsizedSpan)
            return SpannableString.valueOf(spanTextString).apply {
                // Only the role prefix is coloured white. For a role "Director", the span covers
                // characters 0 to 10, which is "Director: ".
                setSpan(ForegroundColorSpan(Color.WHITE), 0, titleText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return SpannableString("")
    }


    override fun onClick(view: View) {
        val id = view.id
        // Like and dislike are mutually exclusive. Tapping the active one undoes it and sends
        // UndoLikeOrDislike. Tapping the other one selects it, clears its opposite's flag and
        // icon, and sends only the new action.
        if (id == likeIcon?.id) {
            if (likeIsSelected) {
                likeIsSelected = false
                vodMedia?.likeStatus = VodMediaEntity.LikeStatus.NONE
                // Each ViewHelper.startChangeAnimation call here is given the icon, the drawable
                // to change from, the drawable to change to, and 150.
                ViewHelper.startChangeAnimation(likeIcon, R.drawable.vod_like_fill1, R.drawable.vod_like_stroke, 150)
                listener?.likeMedia(Action.UndoLikeOrDislike)

            } else {
                likeIsSelected = true
                dislikeIsSelected = false
                vodMedia?.likeStatus = VodMediaEntity.LikeStatus.Liked
                ViewHelper.startChangeAnimation(likeIcon, R.drawable.vod_like_stroke, R.drawable.vod_like_fill1, 150)

                dislikeIcon?.setImageResource(R.drawable.vod_dislike_stroke)
                listener?.likeMedia(Action.Liked)

            }
        } else if (id == dislikeIcon?.id) {
            if (dislikeIsSelected) {
                dislikeIsSelected = false
                vodMedia?.likeStatus = VodMediaEntity.LikeStatus.NONE
                ViewHelper.startChangeAnimation(dislikeIcon, R.drawable.vod_dislike_fill2, R.drawable.vod_dislike_stroke, 150)
                listener?.likeMedia(Action.UndoLikeOrDislike)
            } else {
                dislikeIsSelected = true
                likeIsSelected = false
                vodMedia?.likeStatus = VodMediaEntity.LikeStatus.Disliked
                ViewHelper.startChangeAnimation(dislikeIcon, R.drawable.vod_dislike_stroke, R.drawable.vod_dislike_fill2, 150)
                likeIcon?.setImageResource(R.drawable.vod_like_stroke)
                listener?.likeMedia(Action.Disliked)
            }
        } else if (id == shareIcon?.id) {
            showShareIntent()
        } else if (id == downloadIcon?.id) {
            listener?.downloadClicked()
            // The download icon is animated from one drawable to the same drawable, so its picture
            // stays unchanged.
            ViewHelper.startChangeAnimation(downloadIcon, R.drawable.msg_mini_download, R.drawable.msg_mini_download, 150)
        } else if (id == addToWishListIcon?.id) {
            // The wish-list state is read from and written to the entity itself, so a later
            // setData with the same entity shows the toggled icon.
            if (vodMedia?.inWishList == true) {
                vodMedia?.inWishList  = false
                ViewHelper.startChangeAnimation(addToWishListIcon, R.drawable.vod_bookmark_fill, R.drawable.vod_bookmark_stroke, 150)
                listener?.likeMedia(Action.RemoveWishList)

            } else {
                vodMedia?.inWishList  = true
                ViewHelper.startChangeAnimation(addToWishListIcon, R.drawable.vod_bookmark_stroke, R.drawable.vod_bookmark_fill, 150)
                listener?.likeMedia(Action.AddWishList)

            }
        } else if (id == followIcon?.id) {
            if (vodMedia?.isFollowing == true) {
                vodMedia?.isFollowing  = false
                ViewHelper.startChangeAnimation(followIcon, R.drawable.vod_follow_fill, R.drawable.vod_follow_stroke, 150)
                listener?.likeMedia(Action.UnFollow)

            } else {
                vodMedia?.isFollowing  = true
                ViewHelper.startChangeAnimation(followIcon, R.drawable.vod_follow_stroke, R.drawable.vod_follow_fill, 150)

                // Before the follow confirmation appears, a delegate is registered on the
                // activity's container. Its bottom offset is the system navigation bar height,
                // read from the platform's own dimension resources, with a separate name for
                // landscape.
                Bulletin.addDelegate(ApplicationLoader.applicationActivity.frameLayoutContainer as FrameLayout, object: Bulletin.Delegate{
                    override fun getBottomOffset(tag: Int): Int {
                        var bottomOffset = 0
                        val resources = context.resources
                        val resourceId = resources.getIdentifier(if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) "navigation_bar_height" else "navigation_bar_height_landscape", "dimen", "android")

                        // getIdentifier returns 0 when the named resource does not exist, and in
                        // that case the offset stays 0.
                        if (resourceId > 0) {
                            bottomOffset = resources.getDimensionPixelSize(resourceId)
                        }
                        return bottomOffset
                    }
                })


                // removes the bottom offset delegate once the bulletin is gone
                val bulletin = object : Bulletin.SimpleLayout(context, null) {
                    // The delegate is removed when the bulletin view leaves the window, so each
                    // follow tap adds one delegate and removes one.
                    override fun onDetachedFromWindow() {
                        super.onDetachedFromWindow()
                        Bulletin.removeDelegate(ApplicationLoader.applicationActivity.frameLayoutContainer as FrameLayout)
                    }
                }

                bulletin.textView.setPadding(0, AndroidUtilities.dp(16f), 0, AndroidUtilities.dp(16f))
                bulletin.textView.text = LocaleController.getString("vod_subscription", R.string.vod_subscription)
                bulletin.imageView.setImageResource(R.drawable.ic_vod_info_circle)

                bulletin.background = Theme.createRoundRectDrawableWithBorder(AndroidUtilities.dp(8f), Color.parseColor("#101010"), Color.parseColor("#232323"), AndroidUtilities.dp(1f))
                // The bulletin is shown with a duration argument of 1500, and then the listener is
                // told about the follow.
                Bulletin.make(ApplicationLoader.applicationActivity.frameLayoutContainer as FrameLayout, bulletin, 1500).show()
                listener?.likeMedia(Action.Follow)

            }
        } else if (id == moreLinearLayout?.id || id == moreIcon?.id || id == binding.moreTextview.id ) {

            (vodMedia)?.let {
                ApplicationLoader.applicationActivity.presentFragment(VodCastListViewFragment(it))
            }
        }
    }


    private fun showShareIntent() {
        // Guards against opening a second dialog while the first tap's one-second cooldown is
        // still running.
        if (!isShareButtonEnabled)
            return
        isShareButtonEnabled = false
        // The dialog is shown from the activity's last fragment and receives the current entity,
        // which is null if setData was never called.
        ApplicationLoader.applicationActivity.lastFragment.showDialog(
            VodShareMediaDialog(
                UserConfig.selectedAccount,
                ApplicationLoader.applicationActivity,
                vodMedia,
                DarkThemeResourceProvider()
            )
        )
        // The share button is enabled again 1000 ms later on the thread that created this Handler.
        Handler().postDelayed({
            isShareButtonEnabled = true
        }, 1000)

    }

    /**
     * Callback for user actions in the cell. likeMedia carries every toggle (like, dislike, undo,
     * wish-list add or remove, follow and unfollow), while downloadClicked takes no arguments.
     */
    interface ActionOnMediaListener {
        fun likeMedia(action: Action)

        fun downloadClicked()
    }
}
