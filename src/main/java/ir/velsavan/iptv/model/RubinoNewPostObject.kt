/*
 * Wraps one post from the server and derives what the feed, explore, reels and messenger views
 * draw for it: the media slide list, the view height, caption spans, count strings and
 * collaborator and top-like texts. setPost is the entry point; it stores the post and account,
 * decides ownership, sizes the view, builds media and collaborator texts, and then builds the text
 * spans either at once or later on Utilities.rubinoQueue. setPostInExplore does only the sizing
 * and media part. Most derived values are cached in fields marked @Transient, so serializers that
 * honor the JVM transient modifier skip them and they must be rebuilt from post after restoring.
 * Like and bookmark state is read from and written to post.relation_status, while the private
 * flags only mirror what was last set.
 */
package ir.velsavan.iptv.model

import android.graphics.Color
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.SparseArray
import syviRel.ServiceLocator
import app.rbmain.a.R
import ir.jallavan.rghapp.components.RubinoUsernameSpan
import ir.jallavan.rghapp.rubinoPostSlider.PhotoSlideObject
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject
import ir.jallavan.rghapp.rubinoPostSlider.PostTagType
import ir.jallavan.rubinonew.model.CollaboratorObject
import ir.jallavan.rubinonew.model.CollaboratorStatus
import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum
import ir.jallavan.rubinonew.model.PostFileObject
import ir.jallavan.rubinonew.model.PostObject
import ir.jallavan.rubinonew.model.PostTypeEnum
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum
import ir.jallavan.rubinonew.model.RubinoPostCommentObject
import ir.jallavan.rubinonew.model.RubinoProfileObject
import ir.velsavan.iptv.helper.DimensionHelper
import ir.velsavan.iptv.helper.FirebaseEventSender
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.helper.RubinoShowMoreSpan
import ir.velsavan.iptv.helper.SpanHelper
import ir.velsavan.iptv.presenter.MainClickHandler
import org.melriria.messenger.AccountInstance
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.Utilities
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.AlertsCreator
import org.melriria.ui.Components.Point

class RubinoNewPostObject {

    /**
     * Every derived field below is computed from this object; changing it directly does not
     * refresh them, so callers go through setPost or setPostInExplore.
     */
    var post: PostObject? = null
    @Transient
    var shortCaptionSpannableString: SpannableString? = null
    var hiddenCommentsList = ArrayList<RubinoPostCommentObject>()

    /**
     * Plain view-state flags kept with the post so a rebound list row can restore them.
     */
    var hiddenCommentsListIsVisibleToUser: Boolean = false
    var isMoreCaptionClicked: Boolean = false
    var isAddCommentAnimationEnded: Boolean = false
    /**
     * Holds the cut caption text made by createShortCaptionSpan; it is reset to empty on each call
     * and on any failure while cutting.
     */
    var shortCaption: String = ""

    /**
     * Built by createMedia; holds one PhotoViewerObject per picture or video file, with the cell
     * height taken from viewPagerHeight.
     */
    @Transient
    var photoSlideObject: PhotoSlideObject? = null

    @Transient
    var captionSpannableString: SpannableString? = null

    /**
     * Caption without the username prefix, with mention, hashtag and link spans in white, followed
     * by the post date on its own line when a date exists.
     */
    @Transient
    var captionInReelSpannableString: SpannableString? = null

    /**
     * Story version of the short caption, cut at 50 characters or two lines instead of 100; null
     * when the caption is short enough to show whole.
     */
    @Transient
    var shortCaptionInStorySpannableString: SpannableString? = null

    @Transient
    var collabAcceptingSpannableString: SpannableString? = null

    @Transient
    var postTopLikesSpannableString: SpannableString? = null

    var myComments = ArrayList<RubinoPostCommentObject>()

    @Transient
    var likeCountSpannableString: SpannableString? = null

    @Transient
    var shareCountSpannableString: SpannableString? = null

    @Transient
    var viewCountSpannableString: SpannableString? = null

    private var isLiked = false

    private var isBookmarked = false

    @Transient
    var commentCountSpannableString: SpannableString? = null

    // reels explore types : "Reels" "Large"
    var exploreShowType: String? = null

    /**
     * Height divided by width of the post, for example 1350 / 1080 = 1.25; 1.0 when either size is
     * missing or not positive.
     */
    var viewHWRatio = 0f
    var position = 0
    /**
     * Pixel height for the media pager, set by calculateSize and copied into
     * photoSlideObject.reqCellHeight.
     */
    var viewPagerHeight = 0
    var isMyPost = false
    @Transient
    var updateTime: Long = 0

    @Transient
    var startViewTime: Long = 0

    /**
     * Per slide index, maps each collaborator tag to its point on that slide;
     * getTempCollaboratorProfileIds reads the profile ids out of it.
     */
    @Transient
    var tempCollaboratorPerIndex: SparseArray<HashMap<PostTagObject, Point>>? = null

    @Transient
    var tempTaggedProfilesPerIndex: SparseArray<HashMap<PostTagObject, Point>>? = null

    var shopStaticLayout: StaticLayout? = null

    var persianCreateDateString: String? = null

    /**
     * Layout of the raw caption at 14sp, cached after the first build so getLineCount and
     * createShortCaptionSpan measure it only once.
     */
    private var captionStaticLayout: StaticLayout? = null

    /**
     * Guard for createSpans so a post bound twice, or a delayed run after an immediate one, does
     * not rebuild the spans.
     */
    private var spansCreated: Boolean = false

    var feedbackButtons: ArrayList<PostFeedbackButtonsEnum>? = null

    @Transient
    var currentAccount: Int = 0

    /**
     * Explore tiles only need ownership, size and media, so caption, count and collaborator texts
     * are not built on this path.
     */
    fun setPostInExplore(post: PostObject?, currentAccount: Int) {
        this.post = post
        this.currentAccount = currentAccount

        setIsMyPost()
        calculateSize()

        createMedia()
    }

    fun setPost(post: PostObject?, currentAccount: Int) {
        setPost(post, currentAccount, 0)
    }

    /**
     * The order matters: post and currentAccount must be set before setIsMyPost reads the account,
     * and calculateSize must run before createMedia, which copies viewPagerHeight into the slide
     * object.
     */
    fun setPost(post: PostObject?, currentAccount: Int, postDelay: Long) {
        this.post = post
        this.currentAccount = currentAccount
        createProfile()
        setIsMyPost()
        calculateSize()

        createMedia()

        // Lets each collaborator profile prepare its own display data before collaborator texts
        // and dialogs use it.
        post?.collaborators?.forEach {
            it.profile?.makeData()
        }

            // The top-likes text is only built for a non-empty list, which createTopLikesText
            // needs because it reads index 0 in every branch; the action passed is empty, so with
            // several likers the trailing part has no extra effect.
            post?.top_likes?.takeIf { it.isNotEmpty() }?.let {
                createTopLikesText(it){

                }
            }

        // With at least one accepted collaborator, builds the header text whose tail opens a
        // dialog listing the accepted collaborators together with the owner.
        if (getCollaborators(CollaboratorStatus.Accepted)?.isNotEmpty() == true)
            createAcceptingText(getCollaborators(CollaboratorStatus.Accepted)?.map { it.usernameLowerCase }!!
            ) {
                ApplicationLoader.applicationActivity.lastFragment.showDialog(
                    AlertsCreator.createCollabDialog(
                        ApplicationLoader.applicationActivity,
                        this.getCollaboratorsAndOwner(CollaboratorStatus.Accepted),
                        ApplicationLoader.applicationActivity.lastFragment.resourceProvider
                    ).create()
                )
            }

        // A positive delay moves span building onto Utilities.rubinoQueue; until that runnable
        // runs, the caption and count span fields keep their old values or stay null.
        if (postDelay <= 0) {
            createSpans()
        } else {
            Utilities.rubinoQueue.postRunnable({
                createSpans()
            }, postDelay)
        }
    }

    /**
     * Builds every caption and count span in a fixed order and then marks them done; later calls
     * return at once, while makeDataForMessenger calls the caption builders directly and so skips
     * this guard.
     */
    private fun createSpans() {
        if (spansCreated) return
        createCaptionSpan()
        createShortCaptionSpan()
        createShortCaptionInStorySpan()
        createLikeCountSpan()
        createShareCountSpan()
        createViewCountSpan()
        createCommentCountSpan()
        spansCreated = true
    }

    fun isReels(): Boolean {
        return post?.type == PostTypeEnum.Reels
    }

    /**
     * Reads the live value from post.relation_status and returns false when the post or its
     * relation status is missing.
     */
    fun isBookmarked(): Boolean {
        return post?.relation_status?.is_bookmarked ?: false
    }

    /**
     * Writes through to post.relation_status so isBookmarked sees the change; if relation_status
     * is null only the private flag changes.
     */
    fun setBookmarked(isBookmarked: Boolean) {
        post?.relation_status?.is_bookmarked = isBookmarked
        this.isBookmarked = isBookmarked
    }

    fun isLiked(): Boolean {
        return post?.relation_status?.is_liked ?: false
    }

    fun setLiked(isLiked: Boolean) {
        post?.relation_status?.is_liked = isLiked
        this.isLiked = isLiked
    }

    /**
     * Worked case: a 1080 by 1350 post gives ratio 1.25; with a post max width of 1080px,
     * maxHeightFromWidth is 1350, and on a 2400px tall screen where dp(200) is 550px,
     * maxHeightFromMax is 1850, so the height is min(1850, 1350) = 1350.
     */
    private fun calculateSize() {
        val width = post?.width
        val height = post?.height
        viewHWRatio =
            if (width != null && height != null && width > 0 && height > 0) height.toFloat() / width.toFloat() else 1.0f

        if (post?.type == PostTypeEnum.Reels) {
            if (width != null && height != null && width > 0 && height > 0) {
                viewHWRatio = height.toFloat() / width.toFloat()
            }
        }

        // Records whether the activity is finishing as a crash-report key before the activity is
        // used for measuring.
        FirebaseEventSender.setKey(
            "calculateSize Activity finish",
            if (ApplicationLoader.applicationActivity != null) "" + ApplicationLoader.applicationActivity.isFinishing else "null"
        )
        // The screen cap only applies when the activity exists and reports a positive size;
        // otherwise the height is just the ratio times the post max width.
        if (ApplicationLoader.applicationActivity != null && DimensionHelper.getScreenMaxDimension(
                ApplicationLoader.applicationActivity
            ) > 0
        ) {
            val maxHeightFromMax =
                DimensionHelper.getScreenMaxDimension(ApplicationLoader.applicationActivity) - AndroidUtilities.dp(
                    200f
                )
            val maxHeightFromWidth =
                (viewHWRatio * DimensionHelper.getInstaPostMaxWidth(ApplicationLoader.applicationActivity)).toInt()
            viewPagerHeight = Math.min(maxHeightFromMax, maxHeightFromWidth)
        } else {
            viewPagerHeight =
                (viewHWRatio * DimensionHelper.getInstaPostMaxWidth(ApplicationLoader.applicationActivity)).toInt()
        }
    }

    /**
     * A post counts as mine only when the creator id is present and equals the current profile id
     * of this account's rubino core.
     */
    private fun setIsMyPost() {
        isMyPost = if (post?.creator?.id == null)
            false
        else
            post?.creator?.id == AccountInstance.getInstance(currentAccount).rubinoCore.myCurrentProfileId
    }

    /**
     * Files with a null type are treated as pictures, videos also get cover, URL, size and
     * duration, and any other type adds nothing to the list.
     */
    private fun createMedia() {
        val list = ArrayList<PhotoViewerObject?>()
        photoSlideObject = PhotoSlideObject(list)
        photoSlideObject!!.reqCellHeight = viewPagerHeight

        if (post != null && post!!.file_list != null) {
            for (file in post!!.file_list!!) {
                var item: PhotoViewerObject? = null
                if (file!!.file_type == null || file.file_type == RubinoFileTypeEnum.Picture) {
                    item = PhotoViewerObject()
                    item.setForPicture(post!!.id, file.picture_file?.let {
                        it.picture_url
                    })
                    list.add(item)
                } else if (file.file_type == RubinoFileTypeEnum.Video) {
                    item = PhotoViewerObject()
                    val videoFile = file.video_file
                    item.size = 399868928
                    item.setForVideo(
                        post!!.id,
                        videoFile?.main_cover_url,
                        videoFile?.video_url,
                        post!!.width ?: 0,
                        post!!.height ?: 0,
                        videoFile?.duration ?: 0,
                        post!!.type == PostTypeEnum.Reels
                    )
                    list.add(item)
                }
                // Each tag on a kept file becomes a USER tag with its percentage position and a
                // profile looked up through getProfileTryFromMap; the position keeps PostTagObject
                // defaults when the tag has none.
                if (item != null) {
                    if (file.tag_list != null) {
                        for (tag in file.tag_list!!) {
                            if (item.postTags == null) {
                                item.postTags = ArrayList()
                            }
                            val postTagObject = PostTagObject()
                            if (tag.position != null) {
                                postTagObject.yPositionPercent = tag.position?.y ?: 0f
                                postTagObject.xPositionPercent = tag.position?.x ?: 0f
                            }
                            postTagObject.profileId = tag.profile?.id
                            postTagObject.profileObject = tag.getProfileTryFromMap()
                            postTagObject.profileObject?.makeData()
                            postTagObject.tagType = PostTagType.USER
                            item.postTags!!.add(postTagObject)
                        }
                    }
                }
                // The alt text is set only when an item was made, because of the safe call on
                // item.
                item?.altText = file.alt_text
            }
        }
    }

    /**
     * Formats the creation date once and reuses it; it needs both post and create_date to be
     * non-null.
     */
    fun createTimeString() {
        if (persianCreateDateString == null) persianCreateDateString =
            LocaleController.formatPostTimeDuration(post!!.create_date!!)
    }

    /**
     * Builds the feed caption with the username prefix in the black theme color, and the reel
     * caption without it; both stay unchanged when the caption is null or empty.
     */
    fun createCaptionSpan() {
        if (post == null) return

        // The username span is prepared first so the caption builder can attach it to the name
        // prefix.
        getProfile()?.createUsernameSpanIfNeeded()

        if (post!!.caption != null && post!!.caption!!.length > 0) {
            captionSpannableString =
                getNameAndTextWithHashtagSpan(
                    post!!.caption,
                    post!!.track_id,
                    Theme.getColor( Theme.key_rubinoBlackColor)
                )
            captionInReelSpannableString =
                getJustCaptionSpan(
                    post!!.caption,
                    post!!.track_id
                )
        }

        createTimeString()
        // Example: caption "hi" and date string D give a reel caption of "hi", a newline, then D;
        // with no caption, the reel caption is D alone.
        if (persianCreateDateString != null && persianCreateDateString!!.isNotEmpty()) {
            if (captionInReelSpannableString == null) {
                captionInReelSpannableString = SpannableString(persianCreateDateString)
            } else {
                val spannableStringBuilder = SpannableStringBuilder()
                spannableStringBuilder.append(captionInReelSpannableString)
                spannableStringBuilder.append("\n")
                spannableStringBuilder.append(persianCreateDateString)
                captionInReelSpannableString = SpannableString(spannableStringBuilder)
            }
        }
    }


    /**
     * Same cut as the feed short caption but with a 50 character limit and no measured layout;
     * only the raw newline count decides the two-line case.
     */
    private fun createShortCaptionInStorySpan() {
        if (post != null) {
            val lineCount = AndroidUtilities.countLines(post!!.caption)
            if (lineCount > 2 || (post!!.caption != null && post!!.caption!!.length > 50)) {
                var shortCaption = ""
                try {
                    // Example: "a\nb\nc\nd" has four lines; after two passes rest is "c\nd", so
                    // the kept part is the first 7 - 3 = 4 characters, "a\nb\n", and the trailing
                    // cut then removes the final newline, leaving "a\nb".
                    if (lineCount > 2) {
                        var rest = post!!.caption!!
                        for (i in 0..1) {
                            var index = rest.indexOf("\n")
                            if (index < 0) {
                                index = rest.indexOf("\r")
                            }
                            // If neither a newline nor a carriage return is found, index stays -1
                            // and the substring starts at 0, so rest is left whole.
                            rest = rest.substring(index + 1)
                        }
                        shortCaption = post!!.caption!!.substring(
                            0,
                            post!!.caption!!.length - rest.length
                        )
                    } else {
                        shortCaption = post!!.caption!!.substring(
                            0,
                            Math.min(50, post!!.caption!!.length)
                        )
                    }

                    // count trailing letters (at most 10) and cut them together with the char before them
                    var i = 0
                    while (i < 10) {
                        // When every checked character is a letter and the string is shorter than
                        // 11 characters, the index runs below zero; the exception is caught and
                        // the text before this cut is used as is.
                        val c = shortCaption[shortCaption.length - 1 - i]
                        if (!SpanHelper.isLetter(c) && !SpanHelper.isPersianLetter(c)) {
                            break
                        }
                        i++
                    }
                    shortCaption = shortCaption.substring(0, shortCaption.length - 1 - i)
                } catch (e: Exception) {
                    shortCaptionInStorySpannableString = null
                }

                // The show-more label is appended and the caption rebuilt with black links, then
                // the label is found with lastIndexOf, so a caption that already contains the same
                // words still gets the span on the appended copy.
                if (shortCaption!!.length > 0) {
                    val showMore = LocaleController.getString(R.string.rubinoShowMore)
                    shortCaption += showMore
                    shortCaptionInStorySpannableString =
                        getNameAndTextWithHashtagSpan(shortCaption, post!!.track_id, Color.BLACK)
                    val index = shortCaptionInStorySpannableString.toString()
                        .lastIndexOf(showMore)

                    shortCaptionInStorySpannableString!!.setSpan(
                        RubinoShowMoreSpan(
                            Theme.getColor( Theme.key_rubinoGrayColor)
                        ), index, index + showMore.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else {
                    shortCaptionInStorySpannableString = null
                }
            } else {
                shortCaptionInStorySpannableString = null
            }
        }
    }

    /**
     * Without an application context this returns the plain line count of the argument; with a
     * caption it returns the larger of the measured caption lines and the argument's newline
     * count, and 0 when there is no caption.
     */
    fun getLineCount(profileName: String?): Int {
        if (ApplicationLoader.applicationContext == null) return AndroidUtilities.countLines(
            profileName
        )

        var lineCount = 0

        if (post != null && post!!.caption != null) {
            if (captionStaticLayout == null) createCaptionStaticLayout()
            if (captionStaticLayout != null) lineCount = captionStaticLayout!!.lineCount
            lineCount = Math.max(lineCount, AndroidUtilities.countLines(profileName))
        }

        return lineCount
    }

    /**
     * The layout width is the screen width less 26dp, with no padding for spacing (multiplier 1,
     * extra 0) and no font padding, so the line count reflects only the caption text at 14sp.
     */
    fun createCaptionStaticLayout() {
        if (post != null && post!!.caption != null) {

            val textPaint = TextPaint()
            textPaint.textSize =
                AndroidUtilities.spToPx(14f, ApplicationLoader.applicationContext).toFloat()

            captionStaticLayout = StaticLayout(
                post!!.caption,
                textPaint,
                AndroidUtilities.getScreenWidth() - AndroidUtilities.dp(26f),
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                false
            )
        }
    }

    /**
     * Drops the cached username span and builds it again before rebuilding the caption spans, so
     * the messenger copy does not reuse a username span built earlier.
     */
    fun makeDataForMessenger() {
         getProfile()?.usernameSpannableString = null
         getProfile()?.createUsernameSpan()
        createCaptionSpan()
        createShortCaptionSpan()
    }

    /**
     * The full line count is measured on username plus caption; a caption longer than two lines or
     * longer than 100 characters gets a shortened version with a show-more span, otherwise
     * shortCaptionSpannableString is left unchanged.
     */
    private fun createShortCaptionSpan() {
        shortCaption = ""
        if (post != null) {

            val lineCount = getLineCount(
                 (getProfile()?.username ?: "")
                        + (post!!.caption ?: "")
            )
            if (lineCount > 2 || (post!!.caption != null && post!!.caption!!.length > 100)) {
                try {
                    if (lineCount > 2) {
                        // When the measured layout has more than two lines, the cut falls at the
                        // start of the third visual line, so wrapped lines count, not just
                        // newlines.
                        if (captionStaticLayout != null && captionStaticLayout!!.lineCount > 2) {
                            shortCaption = post!!.caption!!.substring(
                                0,
                                captionStaticLayout!!.getLineStart(2)
                            )
                        } else {
                            var rest = post!!.caption!!
                            for (i in 0..1) {
                                var index = rest.indexOf("\n")
                                if (index < 0) {
                                    index = rest.indexOf("\r")
                                }
                                rest = rest.substring(index + 1)
                            }
                            shortCaption = post!!.caption!!.substring(
                                0,
                                post!!.caption!!.length - rest.length
                            )
                        }
                    } else {
                        // Example: a 140 character single-line caption is cut to 100 characters;
                        // if it ends mid-word in "wor", three letters are counted and four
                        // characters are removed, dropping the partial word and the space before
                        // it.
                        shortCaption = post!!.caption!!.substring(
                            0,
                            Math.min(100, post!!.caption!!.length)
                        )
                    }

                    // count trailing letters (at most 10) and cut them together with the char before them
                    var i = 0
                    while (i < 10) {
                        val c = shortCaption[shortCaption.length - 1 - i]
                        if (!SpanHelper.isLetter(c) && !SpanHelper.isPersianLetter(c)) {
                            break
                        }
                        i++
                    }
                    shortCaption = shortCaption.substring(0, shortCaption.length - 1 - i)

                    val showMore = LocaleController.getString(R.string.rubinoShowMore)
                    val stringBuilder = SpannableStringBuilder(
                        getNameAndTextWithHashtagSpan(shortCaption, post?.track_id)
                    )
                    // The show-more span is set on the appended label only, from the old builder
                    // length to its end.
                    val srt = stringBuilder.length
                    stringBuilder.append(showMore)
                    stringBuilder.setSpan(
                        RubinoShowMoreSpan(
                            Theme.getColor( Theme.key_rubinoGrayColor)
                        ), srt, srt + showMore.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    shortCaptionSpannableString = SpannableString(stringBuilder)
                } catch (e: Exception) {
                    shortCaption = ""
                }
            }
        }
    }

    /**
     * Shorthand that colors the username prefix with the theme's black color.
     */
    private fun getNameAndTextWithHashtagSpan(
        text: String?,
        track_id: String?
    ): SpannableString {
        return getNameAndTextWithHashtagSpan(
            text, track_id, Theme.getColor( Theme.key_rubinoBlackColor)
        )
    }

    /**
     * Returns the username, a space and the text as one string; the text is concatenated even when
     * null. The username span is added only while an activity exists, and it covers exactly the
     * username characters.
     */
    private fun getNameAndTextWithHashtagSpan(
        text: String?,
        track_id: String?,
        linkColor: Int
    ): SpannableString {

        getProfile()?.let {
            if (it.usernameSpannableString == null ) {
                it.createUsernameSpan()
            }
        }

        val profileName = if (getProfile() != null && getProfile()?.username != null)  getProfile()?.username else ""
        val string = SpannableString(TextUtils.concat(profileName, " $text"))


        if (ApplicationLoader.applicationActivity != null)
            string.setSpan(
                RubinoUsernameSpan(
                    linkColor,
                    profileName,
                     getProfile(),
                    this.post?.track_id
                ),
                0,
                profileName!!.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

        // The return values of these calls are not used, so whatever they add has to be placed on
        // this same SpannableString.
        Rubino.addMentionAndHashtags(string, track_id)
        Rubino.addLink(string)

        return string
    }

    /**
     * Caption only, with no username prefix; mentions and hashtags use white, matching the dark
     * reel overlay.
     */
    private fun getJustCaptionSpan(
        text: String?,
        track_id: String?
    ): SpannableString {

        val string = SpannableString(text)
        Rubino.addMentionAndHashtags(string, track_id, Color.WHITE)
        Rubino.addLink(string)

        return string
    }

    /**
     * Nothing is built when the count is null or zero, so the field keeps its previous value; 9999
     * is shown with comma grouping and 10000 or more goes through the compact K/M helper.
     */
    fun createLikeCountSpan() {
        val postStatistics = post?.post_statistics ?: return
        if (postStatistics.like_count != null && postStatistics.like_count!! > 0) {
            var s: String?
            if (postStatistics.like_count!! >= 10000) {
                s = NumberUtils.toCuteStringWithKOrMEnglish(postStatistics.like_count!!.toInt())
            } else {
                s = NumberUtils.setCommaFormat(postStatistics.like_count.toString())
            }
            val string = s!!
            likeCountSpannableString = SpannableString(string)
        }
    }
    private fun createShareCountSpan() {
        val postStatistics = post?.post_statistics ?: return
        if (postStatistics.share_count != null && postStatistics.share_count!! > 0) {
            var s: String?
            if (postStatistics.share_count!! >= 10000) {
                s = NumberUtils.toCuteStringWithKOrMEnglish(postStatistics.share_count!!)
            } else {
                s = NumberUtils.setCommaFormat(postStatistics.share_count.toString())
            }
            val string = s!!
            shareCountSpannableString = SpannableString(string)
        }
    }

    /**
     * Produces the count followed by a space and the localized view label, and is built even when
     * the count is zero.
     */
    private fun createViewCountSpan() {
        val requiredString = LocaleController.getString(R.string.rubinoView)
        if (post == null) return
        // View count
        if (post!!.post_statistics?.view_count != null) {
            val string = getViewCountString() + " " + requiredString
            viewCountSpannableString = SpannableString(string)
        }
    }

    /**
     * Returns null when there is no view count; Persian digits are used only for counts below
     * 10000 and only when the locale is Farsi.
     */
    fun getViewCountString(): String? {
        val viewCount = post?.post_statistics?.view_count ?: return null

        var s: String?
        if (viewCount >= 10000) {
            s = NumberUtils.toCuteStringWithKOrM(viewCount.toString())
        } else if (LocaleController.getInstance().isFarsi) {
            s = NumberUtils.toPersian(NumberUtils.setCommaFormat(viewCount.toString()))
        } else {
            s = NumberUtils.setCommaFormat(viewCount.toString())
        }
        return s
    }


    /**
     * Always uses Latin digits; the double-bang throws when the post, its statistics or the view
     * count is missing.
     */
    fun getViewCountStringInEnglish(): String {
        val viewCount = post?.post_statistics?.view_count!!
        var s: String
        if (viewCount >= 10000) {
            s = NumberUtils.toCuteStringWithKOrMEnglish(viewCount)
        } else {
            s = NumberUtils.setCommaFormat(viewCount.toString())
        }
        return s
    }


    fun createCommentCountSpan() {
        val postStatistics = post?.post_statistics ?: return
         if (postStatistics.comment_count != null && postStatistics.comment_count!! > 0) {
            var s: String?
            if (postStatistics.comment_count!! >= 10000) {
                s = NumberUtils.toCuteStringWithKOrMEnglish(postStatistics.comment_count!!)
            } else {
                s = NumberUtils.setCommaFormat(postStatistics.comment_count.toString())
            }
            val string = s!!
            commentCountSpannableString = SpannableString(string)
        }
    }

    private fun getProfile(): RubinoProfileObject? {
        return post?.creator
    }

    /**
     * Prefers the copy of the creator kept in the account's profile map, which may be fresher, and
     * falls back to post.creator when the id is empty or the map has no entry.
     */
    fun getProfileTryFromMap(): RubinoProfileObject? {
        val profileId = post?.creator?.id ?: return post?.creator
        if (!profileId.isNullOrEmpty()) {
            return AccountInstance.getInstance(currentAccount).rubinoCore
                .getProfileFromMap(profileId)
                ?: getProfile()
        } else {
            return post?.creator
        }
    }

    fun getProfileIDFromPost(): String? {
        return post?.creator?.id
    }

    /**
     * These three checks return false when the post or its settings are missing, and otherwise the
     * inverse of the matching hide flag.
     */
    fun canShowComments(): Boolean {
        return post?.settings?.let {
            !it.hide_comment_count
        } ?: false
    }

    fun canShowShareCountPost(): Boolean {
        return post?.settings?.let {
            !it.hide_share_count
        } ?: false
    }

    fun canShowLikeCount(): Boolean {
        return post?.settings?.let {
            !it.hide_like_count
        } ?: false
    }

    /**
     * Looks only at the first file; unlike createMedia, a null file type yields null here instead
     * of being treated as a picture.
     */
    fun getPostThumbnail(): String? {
        val fileList = post?.file_list ?: return null
        if (fileList.isEmpty()) return null
        return when (fileList[0]?.file_type) {
            RubinoFileTypeEnum.Video -> fileList[0]?.video_file?.thumbnail_cover_url
            RubinoFileTypeEnum.Picture -> fileList[0]?.picture_file?.thumbnail_url
            else -> null
        }
    }

    /**
     * Same first-file rule as getPostThumbnail, but returns the full cover or picture URL instead
     * of the thumbnail.
     */
    fun getPostFileForMessenger(): String? {
        val fileList = post?.file_list ?: return null
        if (fileList.isEmpty()) return null
        return when (fileList[0]?.file_type) {
            RubinoFileTypeEnum.Video -> fileList[0]?.video_file?.main_cover_url
            RubinoFileTypeEnum.Picture -> fileList[0]?.picture_file?.picture_url
            else -> null
        }
    }

    fun isVideoFirstFile(): Boolean {
        return post?.file_list?.firstOrNull()?.file_type == RubinoFileTypeEnum.Video
    }

    fun getFirstFile(): PostFileObject? {
        return post?.file_list?.firstOrNull()
    }

    /**
     * True only for posts with two or more files.
     */
    fun isMulti(): Boolean {
        return (post?.file_list?.size ?: 0) > 1
    }

    fun isBigInExplore(): Boolean {
        return "Large" ==  exploreShowType
    }

    fun isReelsInExplore(): Boolean {
        return "Reels" ==  exploreShowType
    }

    /**============================
     *  Collaborator
     *============================
     */

    fun getCollaboratorsAndOwner(status: CollaboratorStatus): List<RubinoProfileObject>? {
        // The owner profile is appended after the collaborators, so a dialog shows the
        // collaborators first and the owner last.
        val list =  getCollaborators(status)
        getProfile()?.let { (list as ArrayList<RubinoProfileObject>).add(it) }
        return list
    }

    /**
     * Returns profiles of collaborators with the given status, skipping entries without a profile,
     * and returns null instead of an empty list when none match.
     */
    fun getCollaborators(status: CollaboratorStatus): MutableList<RubinoProfileObject>? {
        return post?.collaborators
            ?.filter { collabObject ->
                collabObject.status == status
            }
            ?.mapNotNull { collabTagObject ->
                collabTagObject.profile
            }
            ?.toMutableList()
            ?.takeIf { it.isNotEmpty() }
    }

     /**
      * Each tag id is the first position of that collaborator in the list; x and y percentages are
      * not set here, so they keep PostTagObject defaults.
      */
     fun getCollaboratorTagList(): List<PostTagObject> {
        return post?.collaborators?.map { collaboratorObject ->
            PostTagObject().apply {
                tagId = post?.collaborators?.indexOf(collaboratorObject)
                profileId = collaboratorObject.profile?.id
                profileObject = collaboratorObject.profile
            }
        } ?: ArrayList()
    }

    /**
     * Keeps one entry per collaborator, using an empty string where the profile or id is missing,
     * so positions match the collaborator list.
     */
    fun getCollaboratorProfileIds(): List<String>? {
        return post?.collaborators?.map {
            it.profile?.id ?: ""
        }
    }

    /**
     * Collects profile ids from every slide index into a set, so a profile tagged on several
     * slides is listed once; returns null when no temporary map exists.
     */
    fun getTempCollaboratorProfileIds(): Set<String>? {
        val list = HashSet<String>()
        tempCollaboratorPerIndex?.let {
            for (i in 0 until it.size()) {
                val key = it.keyAt(i)
                val value = it.get(key)
                value?.let {
                    for (a in it.keys)
                        list.add(a.profileId)
                }
            }
        } ?: return null
        return list
    }


    /**
     * Converts each tag's percentages into pixels for the given size, for example 0.5 and 0.25 on
     * 400 by 800 give the point (200, 200).
     */
    fun getCollaboratorTagObjectMap(width: Float, height: Float): HashMap<PostTagObject, Point> {
         val map = HashMap<PostTagObject, Point>()
        // get point to width and height
        getCollaboratorTagList().forEach {
            val p = Point(
                it.xPositionPercent * width,
                    it.yPositionPercent * height
            )
            map.put(it, p)
        }
        return map
    }

    /**
     * Returns false when the current profile has a collaborator entry still in Waiting status on
     * this post, and true otherwise.
     */
    fun isOwnerOfCollaborator(): Boolean {
        val profileId = ServiceLocator.getInstance(currentAccount).rubinoCore.myCurrentProfileId
        // Check if myProfileId is collaborator or not
        val collaboratorObject =
            post?.collaborators?.firstOrNull { collabObject: CollaboratorObject ->
                collabObject.status == CollaboratorStatus.Waiting && collabObject.profile?.id == profileId
            } ?: return true
        // return true if owner, false if collaborator
        return collaboratorObject == null
    }

    /**
     * For the owner, 0, 1 and more pending names pick different strings, the last showing the
     * count; for others, one or two names are shown directly and larger lists show the first name
     * and size minus one, so four ids show one name and 3.
     */
    fun createWaitingCollabText(
        collabProfilesList: List<String>,
        forOwner: Boolean = false
    ): SpannableStringBuilder {
        val size = collabProfilesList.size
        var text: String? = ""
        if (forOwner) {
            text = when (size) {
                0 -> String.format(
                    LocaleController.getString(R.string.WaitingCollabInfo2_one),
                    post?.creator?.usernameLowerCase ?: ""
                )
                1 -> String.format(
                    LocaleController.getString(R.string.WaitingCollabInfo2_two),
                    post?.creator?.usernameLowerCase ?: "",
                    collabProfilesList[0]
                )
                else -> String.format(
                    LocaleController.getString(R.string.WaitingCollabInfo2_other),
                    post?.creator?.usernameLowerCase ?: "",
                    size
                )
            }
        } else {
            text = when (size) {
                1 -> String.format(
                    LocaleController.getString(R.string.WaitingCollabInfo_one),
                    collabProfilesList[0]
                )
                2 -> String.format(
                    LocaleController.getString(R.string.WaitingCollabInfo_two),
                    collabProfilesList[0],
                    collabProfilesList[1]
                )
                else -> String.format(
                    LocaleController.getString(R.string.WaitingCollabInfo_other),
                    collabProfilesList[0],
                    size - 1
                )
            }
        }
        val res = AndroidUtilities.replaceTagsRubino(text)
        return res
    }


    /**
     * Formats the creator plus collaborators text, then places two click spans: one on the creator
     * name, one from just past it to the end of the string.
     */
    private fun createAcceptingText(collabProfilesList: List<String>, action: () -> Unit) {
        val size = collabProfilesList.size
        var text = when (size) {
            0 -> post?.creator?.usernameLowerCase ?: ""

            1 -> String.format(
                LocaleController.getString(R.string.UserNameCollabTitle_two),
                post?.creator?.usernameLowerCase ?: "",
                collabProfilesList[0]
            )
            else -> String.format(
                LocaleController.getString(R.string.AcceptedCollabTitle_many),
                post?.creator?.usernameLowerCase ?: "",
                size
            )
        }

        // The non-breaking space is added before tags are replaced, so the creator name is
        // searched in the final text.
        text = LocaleController.persianNoneBreakSpace + text
        val string = SpannableString(AndroidUtilities.replaceTagsRubino(text))

        // Example: with the name found at index 1 and five characters long, the first span covers
        // 1 to 6 and the second starts at 7, skipping one separator character.
        val start = string.indexOf(post?.creator?.usernameLowerCase ?: "")
        val secondStart = start + (post?.creator?.usernameLowerCase?.length ?: 0) + 1


        string.setSpan(
            SpanHelper.ClickableString {
                MainClickHandler().onRubinoProfileClick(
                    post?.creator,
                    post?.creator?.track_id
                )
            },
            start,
            start + (post?.creator?.usernameLowerCase?.length ?: 0),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // With one collaborator the tail opens that profile; with more it runs the given action,
        // which setPost uses to open the collaborator dialog.
        string.setSpan(
            SpanHelper.ClickableString {
                if (size == 1)
                    MainClickHandler().onRubinoProfileClick(
                        getCollaborators(CollaboratorStatus.Accepted)?.get(0),
                        getCollaborators(CollaboratorStatus.Accepted)?.get(0)?.track_id
                    )

                else if (size > 1)
                    action()
            },
            secondStart,
            string.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        collabAcceptingSpannableString = string

    }


    /**
     * Needs a non-empty list, since both branches read the first profile; one liker gives the
     * single-name text and any larger list the name-and-others text.
     */
    private fun createTopLikesText(collabProfilesList: List<RubinoProfileObject>, action: () -> Unit) {
        val size = collabProfilesList.size
        var text = when (size) {
            1 -> String.format(
                LocaleController.getString(R.string.liked_by_one),
                collabProfilesList[0].usernameLowerCase
            )

            else -> String.format(
                LocaleController.getString(R.string.liked_by_one_and_others),
                collabProfilesList[0].usernameLowerCase
            )
        }

        val string = SpannableString(AndroidUtilities.replaceTagsRubino(text))

        // The first span covers the first liker's name and the second runs from one character past
        // it to the end, which opens the same profile when there is one liker and runs the action
        // otherwise.
        val start = string.indexOf(collabProfilesList[0].usernameLowerCase)
        val secondStart = start + collabProfilesList[0].usernameLowerCase.length + 1

        string.setSpan(
            SpanHelper.ClickableString {
                 MainClickHandler().onRubinoProfileClick(collabProfilesList[0], collabProfilesList[0].track_id)
            },
            start,
            start + (collabProfilesList[0].usernameLowerCase.length),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        string.setSpan(
            SpanHelper.ClickableString {
                if (size == 1)
                    MainClickHandler().onRubinoProfileClick(collabProfilesList[0], collabProfilesList[0].track_id)
                else action()
            },
            secondStart,
            string.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        postTopLikesSpannableString = string

    }

    private fun createProfile() {}
}
