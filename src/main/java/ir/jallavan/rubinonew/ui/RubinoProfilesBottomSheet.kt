/*
 * Shows a bottom sheet listing the profiles that liked a Rubino post, with an optional statistics
 * header of like and view counts, and loads the list in pages from rubinoCore. The sheet builds a
 * fixed-height container holding a title and a RecyclerListView whose ListAdapter reads row
 * indices computed by updateRows. Binding the loading row, or the row at loadMorePosition, calls
 * getProfiles, and its listener appends results, stores the paging cursor and calls updateRows
 * again. Failures switch the list to a single retry row. A relation-status notification,
 * registered in init and removed in onStop, refreshes the buttons of visible profile cells.
 */
package ir.jallavan.rubinonew.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import syviRel.ServiceLocator

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.rbmain.a.R

import ir.aaap.messengercore.LoadListener
import ir.jallavan.rubinonew.model.RubinoProfileObject
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesOutput
import ir.velsavan.iptv.apiMessanger.NoInternetException
import ir.velsavan.iptv.fragment.rubino.NewProfileOrHashtagCell
import ir.velsavan.iptv.fragment.rubino.NewRubinoRetryView
import ir.velsavan.iptv.fragment.rubino.RecyclerListView
import ir.velsavan.iptv.fragment.rubino.RecyclerListViewEdited
import ir.velsavan.iptv.fragment.rubino.RubinoEmptyView
import ir.velsavan.iptv.fragment.rubino.RubinoLoadingCell
import ir.velsavan.iptv.fragment.rubino.RubinoProfileButtonMode
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.model.RubinoNewPostObject

import java.util.ArrayList

import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.ActionBar.BaseFragment
import org.melriria.ui.ActionBar.BottomSheet
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.BulletinFactory
import org.melriria.ui.Components.LayoutHelper

/**
 * The type argument picks the list mode and decides whether profile cells get a button; only the
 * value held in postLikeAndViewType issues a request.
 */
class RubinoProfilesBottomSheet(
    private val mcontext: Context,
    needFocus: Boolean,
    val type: Int,
    private val post: RubinoNewPostObject
) : BottomSheet(mcontext, needFocus), NotificationCenter.NotificationCenterDelegate {
    private var listAdapter: ListAdapter? = null
    /**
     * Each row index below is -1 when that row is absent; updateRows resets them all before
     * placing the rows that apply.
     */
    private var statisticsRow = 0
    private var emptyViewRow = 0
    /**
     * Distance from the end of the loaded profiles at which binding a row starts the next page.
     */
    private val LOAD_MORE_OFFSET = 5
    /**
     * While true, the container is measured at a fixed fraction of the screen height instead of
     * the height the parent offers.
     */
    private var limitHeight = false
    /**
     * Profile rows fill the half-open range from profileArrayStartRow up to, but not including,
     * profileArrayEndRow.
     */
    private var profileArrayStartRow = 0
    private var profileArrayEndRow = 0
    private var loadingRow = 0
    private var retryRow = 0
    private var rowCount = 0
    private var listView: RecyclerListView? = null
    /**
     * Guards getProfiles so that repeated binds during one request do not start parallel requests.
     */
    private var isLoadingProfiles = false
    /**
     * Paging cursor from the last response, passed back to getPostLikes; it is null before the
     * first page.
     */
    private var nextStartId: String? = null
    /**
     * Whether the server reported more pages; a null has_continue is stored as false.
     */
    private var hasContinue = false
    /**
     * Request id returned by getPostLikes, used to cancel that request when the network is
     * missing.
     */
    private var loadProfilesObserver = 0
    private val profileArray = ArrayList<RubinoProfileObject>()
    private val postLikeAndViewType = 0
    /**
     * Adapter position whose binding triggers the next page; it is set to -1 while the retry row
     * is shown so no load is triggered.
     */
    private var loadMorePosition = 0
    /**
     * When set, updateRows replaces every row with a single retry row.
     */
    private var needToRetry = false
    /**
     * Fraction of the display height used as the sheet height, so a 2000 px screen gives a 1300 px
     * container.
     */
    private val initialOpenRatio = 0.65f

    override fun onStop() {
        super.onStop()
        // Pairs with the addObserver call in init so the notification center stops calling this
        // sheet once it stops.
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoRelationStatusChanged)
    }

    init {
        // Registered before the views exist; didReceivedNotification only touches listView after a
        // notification arrives.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoRelationStatusChanged)
        initViews()
        // Set after initViews; during construction nothing has been measured yet, so the first
        // measure already uses the fixed height.
        limitHeight = true
    }

    /**
     * Builds the container, title and list, then calls updateRows so the adapter starts with a
     * loading row where profiles can be shown.
     */
    private fun initViews() {
        // Must run first, because the container below reads backgroundPaddingLeft and
        // backgroundPaddingTop set by this call.
        setupShadowDrawable()
        containerView =
            object : FrameLayout(mcontext) {
                // Set only while onMeasure changes padding, so the requestLayout that setPadding
                // causes is dropped instead of scheduling another layout pass.
                private var ignoreLayout = false

                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ignoreLayout = true
                        // On API 21 and later the top padding equals the status bar height, which
                        // replaces the zero top padding set after construction.
                        setPadding(backgroundPaddingLeft, AndroidUtilities.statusBarHeight, backgroundPaddingLeft, 0)
                        ignoreLayout = false
                    }
                    // Computed on every measure from the current display size; it is used only
                    // while limitHeight is true.
                    var height: Int = (AndroidUtilities.displaySize.y * initialOpenRatio).toInt()

                    super.onMeasure(
                        widthMeasureSpec,
                        if (limitHeight) View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY) else heightMeasureSpec
                    )
                }

                override fun requestLayout() {
                    if (ignoreLayout) {
                        return
                    }
                    super.requestLayout()
                }

                override fun onDraw(canvas: Canvas) {
                    // The shadow starts above the container by the drawable's own top padding and
                    // ends 150 dp below its measured height plus that padding.
                    var top = -backgroundPaddingTop
                    var bottom =
                        measuredHeight + AndroidUtilities.dp(150f) + backgroundPaddingTop
                    // Moves both edges down by the status bar height to match the top padding
                    // applied in onMeasure.
                    if (Build.VERSION.SDK_INT >= 21) {
                        val paddingTop = AndroidUtilities.statusBarHeight
                        top += paddingTop
                        bottom -= paddingTop
                    }
                    shadowDrawable.setBounds(0, top, measuredWidth, bottom)
                    shadowDrawable.draw(canvas)
                }
            }.apply {
                // A FrameLayout skips onDraw by default, so this is needed for the shadow to be
                // drawn.
                setWillNotDraw(false)
            }
        containerView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0)

        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))
        // The sheet handles its own bottom spacing, so the base class is told not to add bottom
        // padding.
        setApplyBottomPadding(false)

        val linearLayout = LinearLayout(mcontext)
        linearLayout.orientation = LinearLayout.VERTICAL
        containerView.addView(
            linearLayout,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.TOP,
                0f,
                0f,
                0f,
                0f
            )
        )

        val divider = View(mcontext)
        divider.background = Theme.createRoundRectDrawable(8, Theme.getColor(Theme.key_dialogTextGray2))
        // A 40 by 2 dp rounded bar centred at the top serves as the drag handle.
        linearLayout.addView(divider, LayoutHelper.createLinear(40, 2, Gravity.CENTER_HORIZONTAL, 0, 10, 0, 0))

        val textContainer = FrameLayout(mcontext)
        linearLayout.addView(
            textContainer, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 8
            )
        )

        val textView = TextView(mcontext)
        textView.gravity = Gravity.CENTER

        // The title is filled only in the like-and-view mode, and reads likes and plays when the
        // post's first file is a video.
        if (this.type == postLikeAndViewType) {
            val text = if (post.isVideoFirstFile()) LocaleController.getString(
                "LikesAndPlays",
                R.string.LikesAndPlays
            ) else LocaleController.getString("rubinoLikes", R.string.rubinoLikes)
            textView.text = text
        }

        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.typeface = Theme.getRubinoTypeFaceBold()
        textContainer.addView(
            textView,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                0f,
                0f,
                0f,
                0f
            )
        )
        listAdapter = ListAdapter(mcontext)
        listView = RecyclerListView(mcontext)
        // Vertical and not reversed, so adapter position 0 is the top row, which is the statistics
        // row when it is present.
        listView!!.layoutManager = LinearLayoutManager(mcontext, LinearLayoutManager.VERTICAL, false)
        listView!!.clipToPadding = false
        listView!!.clipChildren = false
        listView!!.setVerticalScrollBarEnabled(false)
        listView!!.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))
        listView!!.adapter = listAdapter

        // Added after the title container, so the list takes the space the fixed-height container
        // has left below the title.
        linearLayout.addView(
            listView,
            LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        setAllowNestedScroll(true)
        // Setting this before the first updateRows makes an eligible post start with a loading
        // row, and binding that row issues the first request.
        hasContinue = true
        updateRows()
    }

    // Swipe-to-dismiss is only enabled while a touch gesture is in progress.
    override fun onContainerTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            setCanDismissWithSwipe(true)
        } else if (event?.action == MotionEvent.ACTION_UP ||
            event?.action == MotionEvent.ACTION_CANCEL
        ) {
            setCanDismissWithSwipe(false)
        }
        // The event is always passed on to the base class, so the sheet's normal touch handling
        // still runs after the swipe flag is changed.
        return super.onContainerTouchEvent(event)
    }

    private fun setupShadowDrawable(){
        val paddingRect = Rect()
        // mutate gives this sheet its own drawable state, so the color filter below does not tint
        // other uses of the same resource.
        shadowDrawable = ContextCompat.getDrawable(mcontext, R.drawable.sheet_shadow_round)!!.mutate()
        shadowDrawable.colorFilter =
            PorterDuffColorFilter(Theme.getColor(Theme.key_dialogBackground), PorterDuff.Mode.MULTIPLY)
        // The drawable's padding becomes the sheet's side and top background padding used when
        // measuring and drawing the container.
        shadowDrawable.getPadding(paddingRect)
        backgroundPaddingLeft = paddingRect.left
        backgroundPaddingTop = paddingRect.top
    }

    private fun createDivider(): View {
        val divider = View(mcontext)
        divider.setBackgroundColor(Theme.getColor(Theme.key_dialogTextGray2))
        // A low alpha turns the gray color into a faint separator line.
        divider.alpha = 0.1f
        return divider
    }

    private fun needButton(): Boolean {
        // Profile cells get a follow button only in the like-and-view mode;
        // didReceivedNotification uses the same test.
        return type == postLikeAndViewType
    }

    /**
     * Builds a fresh header view each time a statistics row holder is created: likes and views
     * side by side, a hint line, and a divider.
     */
    private fun createStatisticLayout(): LinearLayout {
        val statisticContainer = LinearLayout(context)
        statisticContainer.orientation = LinearLayout.VERTICAL
        val rightSideContainer = LinearLayout(context)
        rightSideContainer.orientation = LinearLayout.HORIZONTAL
        rightSideContainer.gravity = Gravity.CENTER_HORIZONTAL

        val viewIcon = ImageView(context)
        viewIcon.setImageResource(R.drawable.ic_eye)
        viewIcon.setColorFilter(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider))
        rightSideContainer.addView(viewIcon, LayoutHelper.createLinear(16, 16, Gravity.CENTER_VERTICAL))

        val viewText = TextView(context)
        viewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        viewText.typeface = Theme.getRubinoTypeFaceMedium()
        viewText.text = post.getViewCountStringInEnglish()
        viewText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider))
        rightSideContainer.addView(
            viewText,
            LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT or Gravity.CENTER_VERTICAL,
                4, 0, 0, 0)
        )

        val likeContainer = LinearLayout(context)
        likeContainer.orientation = LinearLayout.HORIZONTAL
        likeContainer.gravity = Gravity.CENTER_HORIZONTAL

        val likeIcon = ImageView(context)
        likeIcon.setImageResource(R.drawable.ic_like_out_line_black)
        likeIcon.setColorFilter(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider))
        likeContainer.addView(likeIcon, LayoutHelper.createLinear(16, 16, Gravity.CENTER_VERTICAL))

        val likeText = TextView(context)
        likeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        likeText.typeface = Theme.getRubinoTypeFaceMedium()

        // The owner sees the raw like_count from post_statistics with thousands separators; other
        // viewers see the post's prepared like-count text.
        if (post.isMyPost) likeText.text =
            NumberUtils.setCommaFormat(post.post?.post_statistics?.like_count?.toString())
        else likeText.text = post.likeCountSpannableString

        likeText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider))

        likeContainer.addView(
            likeText,
            LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT or Gravity.CENTER_VERTICAL,
                4, 0, 0, 0)
        )
        val textContainer = LinearLayout(context)
        textContainer.orientation = LinearLayout.HORIZONTAL

        textContainer.addView(
            likeContainer, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT
            )
        )

        textContainer.addView(rightSideContainer, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.LEFT, 16, 0, 0, 0)
        )
        statisticContainer.addView(textContainer, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0))

        val description = TextView(context)
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        description.typeface = Theme.getRubinoTypeFaceRegular()
        description.setTextColor(Theme.getColor(Theme.key_dialogTextGray2, resourcesProvider))
        description.text = LocaleController.formatString(R.string.viewCountDescription, post.post?.creator?.usernameLowerCase)
        statisticContainer.addView(description, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0))

        // When likes may be shown, the counter replaces the hint text; otherwise the hint naming
        // the creator's username is shown instead.
        if (post.canShowLikeCount() || post.isMyPost){
            likeContainer.visibility = View.VISIBLE
            description.visibility = View.GONE
        } else {
            likeContainer.visibility = View.GONE
            description.visibility = View.VISIBLE
        }

        // The view counter is shown only for posts whose first file is a video or for reels.
        if (post.isVideoFirstFile() || post.isReels()){
            rightSideContainer.visibility = View.VISIBLE
        } else {
            rightSideContainer.visibility = View.GONE
        }

        val divider = createDivider()
        statisticContainer.addView(divider,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                .5f,
                Gravity.TOP,
                0f,
                12f,
                0f,
                0f
            )
        )

        return statisticContainer
    }

    /**
     * Rebuilds the row layout from profileArray and the state flags, then refreshes the whole
     * adapter.
     */
    fun updateRows() {
        statisticsRow = -1
        emptyViewRow = -1
        profileArrayStartRow = -1
        profileArrayEndRow = -1
        loadingRow = -1
        retryRow = -1
        rowCount = 0

        // For example, with 12 loaded profiles this gives 7, and with fewer than 6 profiles it
        // gives 0, so binding the top row can also trigger a load.
        loadMorePosition = Math.max(0, profileArray.size - LOAD_MORE_OFFSET)

        // The retry state hides every other row, including the statistics header, until a new
        // result arrives.
        if (needToRetry) {
            retryRow = rowCount++
            loadMorePosition = -1
            listAdapter?.notifyDataSetChanged()
            return
        }
        // The header appears if any counter or the hint text in createStatisticLayout would be
        // visible.
        if (post.isVideoFirstFile() || post.isReels() || post.canShowLikeCount() || post.isMyPost) {
            statisticsRow = rowCount++
        }

        // The profile list, loading row or empty row is added only when likes may be listed;
        // otherwise the header is the only row.
        if (post.isMyPost || post.canShowLikeCount()) {
            if (!profileArray.isEmpty()) {
                profileArrayStartRow = rowCount
                // For example, a header at row 0 and 12 profiles give a start of 1, an end of 13
                // and a rowCount of 13.
                profileArrayEndRow = rowCount + profileArray.size
                rowCount = profileArrayEndRow
            } else if (hasContinue) {
                loadingRow = rowCount++
            } else {
                emptyViewRow = rowCount++
            }
        }
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Requests the next page of likers, using nextStartId as the cursor; it returns early when no
     * pages remain, when likes may not be listed, or while a request is running.
     */
    private fun getProfiles(viewType: Int) {
        if (!hasContinue) return
        if (!post.isMyPost && !post.canShowLikeCount()) return
        if (isLoadingProfiles) return

        isLoadingProfiles = true

        val getPostCommentLikesOutputLoadListener =
            object : LoadListener<GetPostCommentLikesOutput> {
                // A null output only clears the loading flag and leaves the rows as they are.
                override fun onDidLoad(output: GetPostCommentLikesOutput?) {
                    isLoadingProfiles = false
                    output?.let {
                        if (it.profiles != null)
                            // New profiles are appended after the ones already loaded, so pages
                            // build up in the order they arrive.
                            profileArray.addAll(it.profiles!!)
                        hasContinue = true == it.has_continue
                        nextStartId = it.next_start_id
                        updateRows()
                    }
                }

                // Every error clears the loading flag and calls updateRows; the retry state and
                // the error bulletin are used only for a network failure or when nothing has
                // loaded yet.
                override fun onError(e: Exception) {
                    isLoadingProfiles = false
                    // A failure caused by NoInternetException cancels the request tracked in
                    // loadProfilesObserver, then shows the retry row and a bulletin.
                    if (e.cause is NoInternetException) {
                        ServiceLocator.getInstance(UserConfig.selectedAccount).rubinoCore
                            .cancelRequest(loadProfilesObserver)
                        needToRetry = true

                        // The bulletin is attached to the last fragment's layout container, not to
                        // the sheet.
                        BulletinFactory.of(ApplicationLoader.applicationActivity.lastFragment.layoutContainer, resourcesProvider)
                            .createRubinoBulletin(LocaleController.getString(R.string.error2)).show(true)
                    } else if (profileArray.isEmpty()) {
                        needToRetry = true

                        BulletinFactory.of(ApplicationLoader.applicationActivity.lastFragment.layoutContainer, resourcesProvider)
                            .createRubinoBulletin(LocaleController.getString(R.string.error4)).show(true)
                    }
                    updateRows()
                }
            }

        when (viewType) {
            postLikeAndViewType -> {
                // The returned id is kept so onError can cancel this request; the last fragment's
                // compositeDisposable is passed along with the listener.
                loadProfilesObserver = ServiceLocator.getInstance(UserConfig.selectedAccount).rubinoCore.getPostLikes(
                    post.getProfileIDFromPost(),
                    post.post?.id,
                    nextStartId,
                    getPostCommentLikesOutputLoadListener,
                    (ApplicationLoader.applicationActivity.lastFragment as BaseFragment).compositeDisposable
                )
            }
        }
    }

    /**
     * Maps each adapter position to one of five view types from the row indices set by updateRows:
     * 0 profile, 1 loading, 2 empty, 3 retry, 4 statistics.
     */
    inner class ListAdapter(private val mContext: Context) :
        RecyclerListViewEdited.SelectionAdapter() {

        /**
         * Returning false makes every row non-selectable.
         */
        override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean {
            return false
        }

        override fun getItemCount(): Int {
            return rowCount
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view: View
            when (viewType) {
                0 -> {
                    view = NewProfileOrHashtagCell(
                        mContext,
                        needButton(),
                        true,
                        RubinoProfileButtonMode.FOLLOW
                    )
                    view.layoutParams =
                        RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                }
                1 -> view = RubinoLoadingCell(mContext, false)
                2 -> {
                    view = RubinoEmptyView(mContext, Gravity.CENTER)
                    view.layoutParams =
                        RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                }
                3 -> {
                    view = NewRubinoRetryView(mContext)
                    view.setData(
                        R.drawable.rubino_loadmore_icon_refresh,
                        LocaleController.getString(R.string.rubino_error),
                        LocaleController.getString(R.string.rubino_error_details)
                    )
                    // Clears the retry flag and requests again; the retry row stays on screen
                    // until the listener calls updateRows.
                    view.getRetryImageView().setOnClickListener {
                        needToRetry = false
                        getProfiles(type)
                    }

                    view.layoutParams =
                        RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                }
                4 -> {
                    // The header reads the post's current counts each time the holder is created,
                    // so it is not rebound in onBindViewHolder.
                    view = createStatisticLayout()
                    view.layoutParams =
                        RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                }
                else -> {
                    view = RubinoLoadingCell(mContext, false)
                }
            }
            return RecyclerListViewEdited.Holder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType) {
                0 -> {
                    val cell = holder.itemView as NewProfileOrHashtagCell
                    // The range check keeps header, loading and fallback positions out of the
                    // profileArray lookup.
                    if (position in profileArrayStartRow until profileArrayEndRow) {
                        try {
                            val rubinoProfileObject =
                                profileArray[position - profileArrayStartRow]
                            // Prefers the profile that rubinoCore holds in its map for the same
                            // id, and falls back to the list entry when the map has none.
                            val profileFromMap =
                                ServiceLocator.getInstance(UserConfig.selectedAccount).rubinoCore.getProfileFromMap(rubinoProfileObject.id)
                            profileFromMap?.let {
                                cell.setProfile(it)
                            } ?: cell.setProfile(rubinoProfileObject)
                        } catch (e: Exception) {
                        }
                    }
                }
                2 -> {
                    val cell = holder.itemView as RubinoEmptyView
                    cell.setData(R.drawable.rubino_empty_state_follow, "", "")
                }
            }

            // Binding near the end of the list, or binding the loading row, requests the next
            // page; getProfiles ignores the call while a request is running.
            if (hasContinue && (position == loadMorePosition || position == loadingRow)) {
                getProfiles(type)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Checked in this order, so a position inside the profile range is a profile row even
            // if another index matched it.
            return if (position in profileArrayStartRow until profileArrayEndRow) {
                0
            } else if (position == loadingRow) {
                1
            } else if (position == emptyViewRow) {
                2
            } else if (position == retryRow) {
                3
            } else if (position == statisticsRow) {
                4
            } else {
                0
            }
        }
    }

    /**
     * args[0] is read as the profile id whose relation changed, and only attached children are
     * checked.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.rubinoRelationStatusChanged && needButton()) {
            val count = listView!!.childCount
            val profileId = args[0] as String
            // Cells that are not attached pick up the new state later, when onBindViewHolder sets
            // their profile again.
            for (a in 0 until count) {
                val child = listView?.getChildAt(a) ?: continue
                if (child is NewProfileOrHashtagCell) {
                    val cell = child
                    if (cell.currentProfile != null && cell.currentProfile.id == profileId) {
                        cell.setButtons()
                    }
                }
            }
        }
    }
}
