package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ReplacementSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.rbmain.a.R
import ir.jallavan.rghapp.rubinoPostSlider.RubinoAudioFocus
import ir.velsavan.iptv.UIView.InsStoryAvatarView
import ir.velsavan.iptv.fragment.StoryFragment
import ir.velsavan.iptv.fragment.StorySeenFragment
import ir.velsavan.iptv.helper.GlideHelper
import ir.velsavan.iptv.helper.SpanHelper
import ir.velsavan.iptv.helper.StoryController
import ir.velsavan.iptv.model.RubinoNewPostObject
import ir.velsavan.iptv.model.StoryListOfAProfileObject
import java.util.ArrayList
import org.melriria.messenger.AccountInstance
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.ui.ActionBar.ActionBar
import org.melriria.ui.ActionBar.BaseFragment

class ReelCell(context: Context, private val hasFollowButton: Boolean, private var currentAccount: Int) : FrameLayout(context), NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener{

    var currentObject: ReelObject? = null
    var onMuteUnmuteClicked : OnClickListener? = null

    companion object {
        fun setShadowLayer(view: TextView?) {
            // Shadow radius is 2dp, offset 1dp right and down, in 50%-alpha black.
            view?.setShadowLayer(AndroidUtilities.dpf2(2f), AndroidUtilities.dpf2(1f), AndroidUtilities.dpf2(1f), Color.parseColor("#80000000"))
        }
    }

    class ReelInfoCell(context: Context, private val hasFollowButton: Boolean, private var currentAccount: Int) : FrameLayout(context) {

        private var captionStaticLayout: StaticLayout? = null

        private var currentPostObject: RubinoNewPostObject? = null

        fun setData(postObject: RubinoNewPostObject) {
            this.currentPostObject = postObject
            val context = context

            getUserImageView().let { userImageView ->

                val imageUrl = postObject.profileTryFromMap?.thumbnail_avatar_url ?: postObject.profileTryFromMap?.main_avatar_url


                GlideHelper.loadCircle(context, userImageView, imageUrl , R.drawable.rubino_profile_placeholder)
            }

            // The cached layout is cleared and the caption collapsed to two lines, so a reused
            // cell does not keep the previous post's expanded caption.
            captionStaticLayout = null
            getCaptionTextView().collapse(2)


            val aboutSpannableString = postObject.captionInReelSpannableString
            if (aboutSpannableString != null) {
                val aboutTextView = getCaptionTextView().textView
                aboutTextView.maxLines = 2
                aboutTextView.ellipsize = TextUtils.TruncateAt.END
                aboutTextView.text = aboutSpannableString
            } else {
                getCaptionTextView().textView.text = ""
            }

            updateFollowButton(false)

            setStoryStatus()

            // The safe-call chain yields null when the location or its title is missing, so "!=
            // false" hides the row for a null title as well as an empty one.
            if (currentPostObject?.post?.location?.title?.isNullOrEmpty() != false) {
                locationLl.visibility = View.GONE
            } else {
                locationTv.text = currentPostObject?.post?.location?.title
                locationLl.visibility = View.VISIBLE
            }

            setCollabs()

        }

        private var hideRunnable: Runnable? = null

        /**
         * Cancelling the pending hide first keeps a delayed updateFollowButton(false) from
         * overwriting the text set by this call.
         */
        fun updateFollowButton(isFollowed: Boolean) {
            hideRunnable?.let {
                AndroidUtilities.cancelRunOnUIThread(it)
                hideRunnable = null
            }
            currentPostObject?.let {
                it.profileTryFromMap?.usernameSpannableString?.setOpenReels(true)
            }
            val followSpan = getFollowSpan(isFollowed)
            if (getFollowSpan(isFollowed).isNotEmpty()) {
                val nameSpan = SpannableStringBuilder()
                // Long usernames are cut to 15 characters plus "...". For example, a 20-character
                // name shows as 18 characters. The source text, if any, goes on a second line
                // below the name.
                if (currentPostObject?.profileTryFromMap?.usernameSpannableString?.length ?: 0 > 15) {
                    nameSpan.append(currentPostObject?.profileTryFromMap?.usernameSpannableString!!.subSequence(0, 15))
                    nameSpan.append("...")
                } else {
                    nameSpan.append(currentPostObject?.profileTryFromMap?.usernameSpannableString ?: SpannableString(""))
                }
                currentPostObject?.post?.source_text?.let {
                    nameSpan.append("\n").append(it)
                }
                getProfileNameTextView().text = nameSpan
                getFollowTextView().text = followSpan
            } else {
                getProfileNameTextView().text = currentPostObject?.profileTryFromMap?.usernameSpannableString ?: SpannableString("")
                getFollowTextView().text = null
            }
        }

        fun getFollowSpan(isFollowed: Boolean): SpannableString {
            if (hasFollowButton) {
                // The viewer's own posts never get a follow button.
                if (currentPostObject?.isMyPost() == true) return SpannableString("")
                var followOrUnfollow = false
                // The Follow label appears only when isFollowed() is explicitly false. A missing
                // profile gives null here and shows no button.
                if (currentPostObject?.profileTryFromMap?.isFollowed() == false)
                    followOrUnfollow = true

                var follow: SpannableString? = null
                if (followOrUnfollow) {
                    // The span starts at index 1, so the first space stays outside the drawn
                    // background and separates it from the preceding text. The trailing two spaces
                    // pad the pill on the right.
                    follow = SpannableString("   ${LocaleController.getString(R.string.follow)}  ")
                    follow.setSpan(DrawableBackgroundSpan(), 1, follow.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (isFollowed) {
                    follow = SpannableString("   ${LocaleController.getString(R.string.following)}  ")
                    follow.setSpan(DrawableBackgroundSpan(), 1, follow.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // After a follow, "Following" stays visible for 350 ms. The re-run with
                    // isFollowed = false then finds the profile followed, gets an empty span, and
                    // drops the button, leaving only the name.
                    hideRunnable = Runnable {
                        updateFollowButton(false)
                        hideRunnable  = null
                    }
                    AndroidUtilities.runOnUIThread(hideRunnable, 350)
                }

                if (follow != null) {
                    // The same follow/unfollow action is attached to both the Follow and Following
                    // labels. It runs only when the post is present.
                    follow.setSpan(SpanHelper.ClickableString {
                        currentPostObject?.let {
                            if (it.post != null) {
                                AccountInstance.getInstance(currentAccount).rubinoCore.doFollowUnfollowAction(
                                    currentPostObject?.profileTryFromMap,
                                    currentPostObject?.post?.track_id,
                                    currentPostObject?.profileTryFromMap?.track_id
                                )
                            }
                        }
                    }, 1, follow.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                return follow ?: SpannableString("")
            }
            return SpannableString("")
        }

        private val onStoryClicked = OnClickListener { openStoryIfExist() }

        fun setStoryStatus() {
            if (currentPostObject?.post?.creator != null) {
                val instance = StoryController.getInstance(currentAccount)
                val profileStoriesStatus = instance.getProfileStoriesStatus(currentPostObject?.post?.creator?.id)
                // These statuses show a plain avatar that opens the profile. Only NotSeenStory
                // gets the story ring and opens the story viewer.
                if (profileStoriesStatus == null || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NoStory || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.Unknown || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.SeenStory) {
                    getUserImageView().setStatus(InsStoryAvatarView.Status.NONE)
                    getUserImageView().setOnClickListener(onUserClicked)
                } else if (profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NotSeenStory) {
                    getUserImageView().setStatus(InsStoryAvatarView.Status.UNCLICKED)
                    getUserImageView().setOnClickListener(onStoryClicked)
                }
            } else {
                getUserImageView().setStatus(InsStoryAvatarView.Status.NONE)
                getUserImageView().setOnClickListener(onUserClicked)
            }
        }

        /**
         * setStoryStatus hands the current value of this listener to the avatar view. Assign it
         * before setData, or a later reassignment won't reach the view until setStoryStatus runs
         * again.
         */
        var onUserClicked: OnClickListener = OnClickListener { }

        internal fun openStoryIfExist() {
            val instance = StoryController.getInstance(currentAccount)
            // Without story ids nothing is opened.
            val storyIds = instance.getInstantProfileStoryIdsWithLocal(currentPostObject?.profileTryFromMap?.createOldProfile(), null, false) ?: return
            getUserImageView().let { userImageView ->

                val originX = 0 + userImageView.x + userImageView.measuredWidth / 2
                        .toFloat() + x
                val originY =0 + userImageView.y + userImageView.measuredHeight / 2
                        .toFloat() + y + ActionBar.getCurrentActionBarHeight()
                var fragment: BaseFragment? = null
                // The viewer's own profile opens the seen-by list instead of the story viewer.
                if (currentPostObject?.post?.creator?.id == AccountInstance.getInstance(currentAccount).rubinoCore.myCurrentProfileId) {
                    fragment = StorySeenFragment(true)
                    fragment.fragmentPresentOriginX = originX
                    fragment.fragmentPresentOriginY = originY
                    ApplicationLoader.applicationActivity.presentFragment(fragment)
                } else {
                   val list = ArrayList<StoryListOfAProfileObject>()
                    val item = StoryListOfAProfileObject(currentAccount)
                   item.profileObject = currentPostObject?.profileTryFromMap?.createOldProfile()
                    item.info = storyIds
                    list.add(item)
                    fragment = StoryFragment(list, 0)
                    fragment.fragmentPresentOriginX = originX
                    fragment.fragmentPresentOriginY = originY
                    ApplicationLoader.applicationActivity.presentFragment(fragment)
                }
            }
        }

        class DrawableBackgroundSpan : ReplacementSpan() {


            /**
             * The reported width is the text width only. The background is drawn inside that width
             * and reaches 4dp above and below the line bounds, outside the space the span
             * reserves.
             */
            override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
                val w = paint.measureText(text, start, end).toInt()
                return w
            }

            override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
                // A fill colour of 0 leaves the shape transparent, so only the 0.5dp white border
                // with its shadow is visible.
                createRoundRectDrawableWithBorderAndShadow(AndroidUtilities.dpf2(8f), 0, Color.WHITE, AndroidUtilities.dp(0.5f))?.let {bg ->
                    val w = paint.measureText(text, start, end).toInt()
                    val fontMetricsInt: Paint.FontMetricsInt = paint.fontMetricsInt
                    bg.setBounds(x.toInt() , top - AndroidUtilities.dp(4f), (x + w ).toInt() , bottom + AndroidUtilities.dp(4f))
                    bg.draw(canvas)
                }

                // The text is drawn after the background so it stays on top.
                canvas.drawText(text, start, end, x, y.toFloat(), paint)
            }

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

                // Layer order puts the fill under the stroke.
                return LayerDrawable(arrayOf<Drawable?>(defaultDrawable, borderDrawable))
            }
        }

    }

}
