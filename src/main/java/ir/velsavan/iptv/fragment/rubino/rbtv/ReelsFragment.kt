/*
 * Shows a full-screen, vertically paged list of short video posts, plays the post that snaps fully
 * into view, and fetches further pages as the user nears the end. A RecyclerView with a snap
 * helper pages through the shared postList. Its scroll listener slides the top bar, checks whether
 * more posts are needed and, once scrolling stops, schedules the auto-play and preload runnables.
 * The type field picks a profile, search or related request, and each request continues from
 * startId while hasContinue holds. onResume starts auto-play, preload, the wake lock and a
 * one-second play timer, and onPause stops them, while NotificationCenter events keep the visible
 * cells in step with follow, volume, delete and edit changes.
 */
package ir.velsavan.iptv.fragment.rubino.rbtv

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import syviRel.ServiceLocator

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.rbmain.a.R

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver

import ir.aaap.messengercore.LoadListener
import ir.jallavan.rghapp.rubinoPostSlider.FileLoaderRubinoPost
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject
import ir.jallavan.rghapp.rubinoPostSlider.RGHSmoothScroller
import ir.jallavan.rghapp.rubinoPostSlider.RubinoPerfLog
import ir.jallavan.rubinonew.model.RubinoPostList
import ir.jallavan.rubinonew.model.RubinoProfileObject
import ir.jallavan.rubinonew.model.api.AddPostViewInput
import ir.jallavan.rubinonew.model.api.GetBoostUrlOutput
import ir.jallavan.rubinonew.model.api.PostIDObject
import ir.jallavan.rubinonew.model.api.PostPositionObject
import ir.jallavan.rubinonew.model.api.ProfilePostType
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum
import ir.jallavan.rubinonew.model.api.SearchPostUsageEnum
import ir.jallavan.rubinonew.model.api.UsageTimeExtraData
import ir.velsavan.iptv.dialog.LoadingDialog
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity
import ir.velsavan.iptv.fragment.rubino.rbtv.interfaces.UpdateVideoTime
import ir.velsavan.iptv.logger.MyLog
import ir.velsavan.iptv.model.RubinoNewPostObject
import ir.velsavan.iptv.presenter.MainClickHandler

import java.util.ArrayList
import java.util.HashSet

import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.NotificationCenter
import org.melriria.messenger.UserConfig
import org.melriria.ui.ActionBar.BaseFragment
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.NewFlickerLoadingView
import org.melriria.ui.Components.RecyclerListView
import org.melriria.ui.Components.ViewHelper

/**
 * postList is mutated in place: loadPosts appends to it, a deletion notice removes from it, and
 * the first related response may clear it. photoViewerObject, currentPosition and duration seed
 * playback only for the first row bound. type selects which request loadPosts sends.
 */
class ReelsFragment(
    private val photoViewerObject: PhotoViewerObject?,
    private val postList: ArrayList<RubinoNewPostObject>,
    private var currentPosition: Long,
    private var duration: Long,
    updateVideoTime: UpdateVideoTime?,
    private val startPos: Int = -1,
    private val profileId: String? = null,
    private var startId: String? = null,
    private var hasContinue: Boolean,
    private var type: Int = 0,
    private var selectedPost: RubinoNewPostObject? = null,
    private var selectedPostPosition: PostPositionObject? = null,
    private var relatedLocationEnum: RelatedLocationEnum? = null,
    private var selectedPostID: String? = null,
    private var selectedPostProfileID: String? = null,
    private var selectedPostTrackID: String? = null,
    private var searchText: String? = null,
    private var searchKey: String? = null,
    private var searchUsageEnum: SearchPostUsageEnum? = null
) : RubinoBaseFragment(), NotificationCenter.NotificationCenterDelegate {

    private var listView: RecyclerListView? = null
    /**
     * Counts playback seconds of the current cell. increasePlayTimer adds 1 per tick, or 2 at
     * double speed, so it measures content time rather than wall time.
     */
    var playTime: Int = 0

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * fragment; only the play timer uses it.
     */
    private val handler = Handler()

    /**
     * Smallest horizontal travel, in pixels, for a fling to count as a sideways swipe.
     */
    private val SWIPE_THRESHOLD: Int = AndroidUtilities.dp2(4f)
    private val SWIPE_VELOCITY_THRESHOLD: Int = AndroidUtilities.dp2(1f)
    /**
     * Media objects handed to the preloader, kept so that cancelAllLoadingFiles can cancel every
     * one of them at once.
     */
    private val loadingFiles = HashSet<PhotoViewerObject>()

    /**
     * Reposts itself every 1000 ms until cancelTimer removes it, so increasePlayTimer runs once a
     * second while the fragment is resumed.
     */
    private val timerRunnable= object : Runnable{
        override fun run() {
            increasePlayTimer()
            handler.postDelayed(this,1000)
        }

    }

    private var mDetector: GestureDetector

    /**
     * Forces a black theme and black navigation bar and turns off swipe-back, so a horizontal
     * gesture reaches the fling detector below instead. The detector is built here with the
     * context available at construction.
     */
    init {
        isForceBlackTheme = true
        setNavigationBarColor(-0x1000000)
        swipeBackEnabled = false
        val selectedPost = this.selectedPost
        if (selectedPost != null) {
            selectedPost.setPost(selectedPost.post, selectedPost.currentAccount)
        }
        mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {


            // Opens a profile only for a mostly horizontal, leftward move longer than
            // SWIPE_THRESHOLD; velocity is not checked. Example: e1 (300,500) to e2 (200,520)
            // gives diffX -100 and diffY 20, so the creator's profile is pushed. A rightward or
            // mostly vertical move does nothing here.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null)
                    return false
                val diffX = e2.x - e1.x
                val diffY = e2.y - e1.y

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX < 0) {
                            val fragment: BaseFragment? = getForwardFragment()
                            if (fragment != null)
                                presentFragment(fragment)

                        }
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY)
            }
        })
    }

    /**
     * Called by timerRunnable each second. The count stays the same when no cell is fully visible,
     * the player is not playing, or the cell is force-paused.
     */
    private fun increasePlayTimer() {
        val cell = currentCell
        if (cell != null) {
            if (cell.exoPlayer?.isPlaying == true && !cell.forcePause) {
                if (cell.speed2x)
                    playTime += 2
                else
                    playTime++

            }
        }
    }
    /**
     * Assigned in createView and used in onResume to find the page that is currently snapped.
     */
    private lateinit var pagerHelper:FastPagerSnapHelper
    /**
     * Passed to each new ReelCell when the adapter creates it.
     */
    private var autoScrollToNext: Boolean = false
    /**
     * When set, this comment context takes priority in getKey, getUsageExtra and getName.
     */
    private var currentCommentDialogPostId: String? = null
    private var currentCommentDialogPostProfileId: String? = null
    private lateinit var actionBarView: ActionBarView
    /**
     * Non-null while a boost request is in flight; onBoostClick uses it to ignore repeated taps.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Guards loadPosts so only one page request runs at a time.
     */
    private var isLoading: Boolean = false



    /**
     * Returns the profile screen of the current post's creator, with paging animation on. It
     * returns null when no cell is fully visible, when the post object is null, or when the post
     * is the user's own.
     */
    fun getForwardFragment(): BaseFragment? {
        val currentReelCell = this.currentCell
        if (currentReelCell != null && currentReelCell.postObject?.isMyPost == false) {
            val fragment = RubinoProfileActivity(currentReelCell.postObject?.getProfileTryFromMap(), null)
            fragment.isPagingAnimation = true
            return fragment
        }
        return null
    }


    /**
     * Events arrive for the account registered in onFragmentCreate; each branch casts args[0] to
     * the type that branch expects.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.rubinoDownloadChanged) {

        } else if (id == NotificationCenter.igtvPlayerAdjustVolume) {
            // Volume changes go only to the fully visible cell; other attached cells are left as
            // they are.
            val stopAll = args[0] as Boolean
            val cell = currentCell
            cell?.setVolume(stopAll)
        }
        else if (id == NotificationCenter.rubinoRelationStatusChanged) {
            // Every attached cell whose post creator has this id refreshes its follow button. Rows
            // that are detached pick up the change when they are bound again.
            val profileId = args[0] as String
            val rv: ViewGroup? = listView
            if (rv != null) {
                for (i in 0 until rv.childCount) {
                    val v: View = rv.getChildAt(i)
                    if (v is ReelCell) {
                        val cell: ReelCell = v
                        val postObject = cell.postObject
                        if (postObject?.post?.creator?.id == profileId)
                            cell.updateFollowButton(false)
                    }
                }
            }
        } else if (id == NotificationCenter.rubinoPostDeleted) {
            // Only the first post with a matching id is removed from the shared list.
            val postId: String = args[0] as String
            var found: RubinoNewPostObject? = null
            for (currentObject in postList) {
                if (currentObject.post?.id == postId) {
                    found = currentObject
                    break
                }
            }
            if (found != null) {
                postList.remove(found)
                // With no posts left, the screen closes: by back press if it is the top fragment,
                // otherwise by quietly leaving the stack.
                if (postList.size ==0)
                {
                    val fragment: BaseFragment? = ApplicationLoader.applicationActivity.lastFragment
                    if (fragment == this) {
                        ApplicationLoader.applicationActivity.onBackPressed()
                    }
                    else {
                        removeSelfFromStack()
                    }
                }
                else {
                    // The whole list is rebound because row positions after the removed post have
                    // shifted.
                    listAdapter.notifyDataSetChanged()
                }
            }
        } else if (id == NotificationCenter.rubinoPostEdited) {
            val postId: String = args[0] as String

            // The edited post is fetched from the core cache. Only a cell currently on screen is
            // refreshed; setData gets duration -1, so no resume position is applied.
            val post: RubinoNewPostObject? = rubinoCore.getPostIfExists(postId)

            if (post != null) {
                val cell = findVisibleViewForPostId(postId)
                cell?.setData(null, post, 0, -1)
            }
        }
    }

    /**
     * Scans attached children only, so it returns null for posts that are scrolled out of view or
     * not yet laid out.
     */
    private fun findVisibleViewForPostId(postId: String): ReelCell? {
        var cell: ReelCell? = null
        val count: Int? = listView?.childCount

        if (count != null) {
            for (index in 0 until count) {
                val child: View? = listView?.getChildAt(index)
                if (child is ReelCell) {
                    val postObject = child.postObject
                    val objectPostId: String? = postObject?.post?.id
                    if (objectPostId == postId) {
                        cell = child
                        break
                    }
                }
            }
        }
        return cell
    }

    /**
     * Profile listing: continues through the given profile's reel posts, with PROFILE_TYPE
     * selecting the profile request in loadPosts.
     */
    constructor(
        photoViewerObject: PhotoViewerObject?, postList: ArrayList<RubinoNewPostObject>,
        currentPosition: Long, duration: Long, updateVideoTime: UpdateVideoTime?, startPos: Int,
        profileId: String?, startId: String?, hasContinue: Boolean

    ) : this(photoViewerObject, postList, currentPosition, duration, updateVideoTime, startPos, profileId, startId, hasContinue, PROFILE_TYPE, null, null, null)

    /**
     * Search or hashtag listing: the search text, key and usage are kept for
     * getSearchPostsObservable and for getName.
     */
    constructor(photoViewerObject: PhotoViewerObject?, postList: ArrayList<RubinoNewPostObject>, currentPosition: Long, duration: Long, updateVideoTime: UpdateVideoTime?, startPos: Int, startId: String?, hasContinue: Boolean, searchText: String?, searchKey: String?, searchUsageEnum: SearchPostUsageEnum?) :
            this(photoViewerObject, postList, currentPosition, duration, updateVideoTime, startPos, null, startId, hasContinue, SEARCH_TYPE, null, null, null, null, null, null, searchText, searchKey, searchUsageEnum)

    /**
     * Related listing that starts from a known post. The list holds just that post and hasContinue
     * is true, so a loading row follows it and related posts are appended.
     */
    constructor(selectedPost: RubinoNewPostObject, postPosition: PostPositionObject?, relatedLocation: RelatedLocationEnum?) :
            this(null, arrayListOf(selectedPost), -1, -1, null, -1, null, null, true, RELATED_TYPE, selectedPost, postPosition, relatedLocation)

    /**
     * Related listing from ids only. The list starts empty with just the loading row; because
     * selectedPost and startId are null, the first response clears the list and puts the server's
     * selected post first.
     */
    constructor(postId: String, postProfileId: String, postTrackId: String?, relatedLocationEnum: RelatedLocationEnum?) :
            this(null, ArrayList(), -1, -1, null, -1, null, null, true, RELATED_TYPE, null, null, relatedLocationEnum, postId, postProfileId, postTrackId)

    /**
     * Builds the pager list with the top bar laid over it. The adapter and touch hooks are
     * attached before the first layout, and startPos is applied at the end.
     */
    override fun createView(context: Context): View? {
        Log.i("NewRBTVFragment", "createView: ")
        val frameLayout = FrameLayout(context)
        val recyclerView = RecyclerListView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = listAdapter
        // the list's touches feed the gesture detector (its leftward fling opens the creator's profile)
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                mDetector.onTouchEvent(e)
                return false
            }
        })
        // The snap helper makes each fling stop on exactly one full-screen row, which currentCell
        // depends on.
        pagerHelper = FastPagerSnapHelper()
        pagerHelper!!.attachToRecyclerView(recyclerView)
        // Drives the top bar's slide, the next-page check, and the auto-play and preload
        // scheduling.
        recyclerView!!.setOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                checkScrollForLoad()
                // On upward scroll (dy < 0) the bar comes back. While dragging (state 1) it slides
                // down by the scroll amount, stopping at 0; during a settle or fling it jumps
                // straight to 0.
                if (dy < 0) {
                    if (recyclerView.scrollState == 1) {
                        if (actionBarView.translationY < 0) {
                            actionBarView!!.translationY = Math.min(0f, actionBarView!!.translationY - dy)
                        } else {
                            actionBarView!!.translationY = 0f
                        }
                        actionBarView!!.alpha = 1f
                    } else {
                        actionBarView!!.alpha = 1f
                        actionBarView!!.translationY = 0f

                    }
                    return
                }

                // On downward scroll the bar slides up by dy until it is fully hidden. Example:
                // with dp(48)=144 px and a 72 px status bar, the floor is -216. From -10 with dy
                // 50 it reaches -60, which is above -dp(40)=-120, so it stays opaque.
                actionBarView!!.translationY =
                        Math.max(-(AndroidUtilities.dp(48f) + AndroidUtilities.statusBarHeight) * 1f, actionBarView!!.translationY - dy)
                if (actionBarView!!.translationY < -AndroidUtilities.dp(40f))
                    actionBarView!!.alpha = 0f
                else
                    actionBarView!!.alpha = 1f


            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // When scrolling stops, play starts on the settled page after 100 ms and the next
                // pages' media are preloaded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    startAutoPlayRunnable(100)
                    if (preloadEnabled)
                        setPreloadVideoRunnable()
                }
            }
        })
        this.listView = recyclerView
        frameLayout.addView(recyclerView, LayoutHelper.createFrame(-1, -1))
        fragmentView = frameLayout
        // The base action bar is dropped; ActionBarView below is used as an overlay instead.
        actionBar = null
        val profile: RubinoProfileObject? = rubinoCore.getProfileFromMap(profileId)
        // The title is "your reels" only when the profile is found in the core map and is the
        // current user's own.
        actionBarView = ActionBarView(context, if (profile != null && profile.isMyCurrentProfile) LocaleController.getString(R.string.yourReels) else LocaleController.getString(R.string.reels))
        actionBarView.imageView.setOnClickListener(View.OnClickListener { v -> finishFragment() })
        frameLayout.addView(actionBarView, LayoutHelper.createFrame(-1, -2))
        // A negative startPos leaves the list at the top.
        if (startPos >= 0)
            if (listView!=null ) {
                listView?.scrollToPosition(startPos)
            }
        return fragmentView
    }

    /**
     * These five observers are paired with the removals in onFragmentDestroy. The screen-on flag
     * is cleared there as well.
     */
    override fun onFragmentCreate(): Boolean {
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoDownloadChanged)
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.igtvPlayerAdjustVolume)
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoRelationStatusChanged)
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoPostDeleted)
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoPostEdited)
        ApplicationLoader.applicationActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        needLockOrientation = true
        return super.onFragmentCreate()
    }

    /**
     * Priority: an open comment context, then the profile id for profile listings; other listings
     * return null.
     */
    override fun getKey(): String? {
        if (currentCommentDialogPostId != null) {
            return currentCommentDialogPostId
        }
        if (type == PROFILE_TYPE)
            return profileId
        return null
    }

    /**
     * Follows the same priority as getKey: post ids for an open comment context, the profile id
     * for profile listings, otherwise null.
     */
    override fun getUsageExtra() : UsageTimeExtraData? {
        if (currentCommentDialogPostId != null) {
            val usageTimeExtraData = UsageTimeExtraData()
            usageTimeExtraData.post_data_id = PostIDObject(currentCommentDialogPostId,currentCommentDialogPostProfileId)
            return usageTimeExtraData
        }
        if (type == PROFILE_TYPE)
            {
                val usageTimeExtraData = UsageTimeExtraData()
                usageTimeExtraData.profile_id = profileId
                return usageTimeExtraData
            }
        return null
    }

    /**
     * Comment context comes first; search listings report "Hashtag" only for the hashtag usage.
     */
    override fun getName(): String? {
        if (currentCommentDialogPostId != null) {
            return "Comment"
        }
        if (type == PROFILE_TYPE)
            return "Profile"
        if (type == RELATED_TYPE)
            return "Reels"
        if (type == SEARCH_TYPE) {
            if (searchUsageEnum == SearchPostUsageEnum.Hashtag)
                return "Hashtag"
            return "Search"
        }
        return null
    }

    override fun onBackPressed(): Boolean {
        return super.onBackPressed()
    }

    /**
     * Cancels preloads and releases the players of cells still attached; detached cells already
     * released theirs in onViewDetachedFromWindow.
     */
    override fun onFragmentDestroy() {
        super.onFragmentDestroy()
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoDownloadChanged)
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.igtvPlayerAdjustVolume)
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoRelationStatusChanged)
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoPostDeleted)
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoPostEdited)
        ApplicationLoader.applicationActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cancelPreloadVideoRunnable()
        releaseAllPlayers()
    }

    /**
     * paused also stops checkScrollForLoad from requesting pages. The wake lock and play timer are
     * stopped so that nothing keeps running in the background.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        AndroidUtilities.cancelRunOnUIThread(autoPlayRunnable)
        cancelPreloadVideoRunnable()
        pauseAllPlayers()
        if (wakeLock.isHeld)
            wakeLock.release()
        cancelTimer()
    }

    /**
     * paused is cleared before play resumes, so loads and auto-play can run again.
     */
    override fun onResume() {
        super.onResume()
        setNavigationBarColor(-0x1000000)
        paused = false
        currentCell?.clearTapPause()
        currentCell?.resumeLastPlay()
        try {
            if (listView != null) {
                // Smooth-scrolls back to the snapped page to settle any offset left over from the
                // pause. An exception here is caught so the rest of the resume still runs.
                val view: View? = pagerHelper?.findSnapView(listView!!.layoutManager)
                if (view!=null) {
                    smoothScroller.targetPosition = listView?.getChildAdapterPosition(view)!!
                    listView?.layoutManager?.startSmoothScroll(smoothScroller)

                }
            }
        } catch (e: Exception) {
        }


        // 500 ms gives the re-snap time to finish before the current cell is chosen.
        startAutoPlayRunnable(500)
        if (preloadEnabled)
            setPreloadVideoRunnable()

        if (!wakeLock.isHeld) {
            // Held with a two-minute timeout (2*60*1000 = 120000 ms) so it cannot stay on
            // indefinitely; onPause releases it early if it is still held.
            wakeLock.acquire((2 * 60 * 1000).toLong())
        }
        startTimer()
    }

    override fun onTransitionAnimationEnd(isOpen: Boolean, backward: Boolean) {
        super.onTransitionAnimationEnd(isOpen, backward)
        // Cleared once the opening transition ends so that vertical paging is not taken as
        // swipe-down.
        swipeDownEnabled = false
    }

    /**
     * Row type 0 is a post for each index below postList.size. Row type 1 is a single trailing
     * loading row, present only while hasContinue is true.
     */
    private inner class Adapter : RecyclerListView.SelectionAdapter() {

        override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean {
            return false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view: View?
            when (viewType) {
                0 -> {
                    // Each post row fills the whole list, which makes one row equal one page.
                    view = ReelCell(context,true, autoScrollToNext, RbtvCellCallback(this@ReelsFragment))
                    view!!.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                }
                1 -> {
                    view = ReelLoadingView(context)
                    view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                }
                else -> {
                    view = null
                }
            }
            return RecyclerListView.Holder(view)
        }

        /**
         * The loading row has an index at or past postList.size and is not bound. The post's
         * position is recorded on the object for preload to use.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position < postList.size) {
                val post = postList[position]
                post.position = position
                val photoId = photoViewerObject?.postId
                val postId = post.post?.id
                val cell = holder.itemView as ReelCell
                // This is Kotlin's null-tolerant equals, so a null photo id matches a null post
                // id.
                if (photoId.equals(postId))
                    cell.setData(photoViewerObject, post, currentPosition, duration)
                else
                    cell.setData(null, post, currentPosition, duration)
                // Whichever row is bound first consumes the resume time and duration. Every later
                // bind passes -1.
                duration = -1 // only first video can detect from photoViewerObject
                currentPosition =
                        -1
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position < postList!!.size) {
                0
            } else {
                1
            }
        }

        override fun getItemCount(): Int {
            // Example: 10 posts with hasContinue gives 11 rows, the last being the loading row.
            return postList!!.size + if (hasContinue) 1 else 0
        }

        /**
         * A row leaving the screen frees its player, so at most the attached rows hold players.
         */
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            val view = holder.itemView
            if (view is ReelCell) {
                view.stopAndReleasePlayer()
            }
        }
    }

    /**
     * Cancels any pending run first, so only one auto-play callback is ever queued.
     */
    fun startAutoPlayRunnable(delay: Int) {
        AndroidUtilities.cancelRunOnUIThread(autoPlayRunnable)
        AndroidUtilities.runOnUIThread(autoPlayRunnable, delay.toLong())
    }

    /**
     * Stops every other attached player, then asks the fully visible cell to play. It then reposts
     * itself, so it re-checks every 2 s until onPause cancels it.
     */
    private val autoPlayRunnable = Runnable {
        val cell = currentCell

        if (cell != null)
            stopNonCurrentPlayers(cell)
        cell?.tryToPlay()

        startAutoPlayRunnable(2000)
    }

    /**
     * Compares by identity so the current cell is never released. Cells without a player are
     * skipped.
     */
    private fun stopNonCurrentPlayers(cell: ReelCell) {
        val rv = listView
        if (rv != null) {
            val count = rv.childCount
            for (i in 0 until count) {
                val child = rv.getChildAt(i)
                if (child is ReelCell && child !== cell && child.exoPlayer != null) {
                    child.stopAndReleasePlayer()
                }
            }
        }
    }

    /**
     * Fetches a boost link for the post and opens it, with a loading dialog shown meanwhile.
     * Dismissing the dialog early cancels the request through lastRequestID.
     */
    fun onBoostClick(post: RubinoNewPostObject?) {
        if (post == null)
            return


        if (loadingDialog != null)
            return

        loadingDialog = LoadingDialog(context)
        loadingDialog?.setOnDismissListener {
            if (lastRequestID >= 0)
                rubinoCore.cancelRequest(lastRequestID)
        }
        loadingDialog?.show()

        val postID: String? = post.post!!.id
        lastRequestID = rubinoCore.getPostBoostUrl(null, postID, post.getProfileIDFromPost(), object : LoadListener<GetBoostUrlOutput> {

            override fun onDidLoad(output: GetBoostUrlOutput?) {
                // lastRequestID is reset before dismiss(), so the dismiss listener does not cancel
                // a request that has already finished.
                lastRequestID = -1
                loadingDialog?.dismiss()
                loadingDialog = null
                if (output != null) {
                    if (output.link != null) {
                        val handler = MainClickHandler()
                        handler.onLinkClick(output.link)
                    }
                }
            }

            override fun onError(exception: java.lang.Exception?) {
                lastRequestID = -1
                loadingDialog?.dismiss()
                loadingDialog = null
            }
        }, compositeDisposable)
    }

    /**
     * Id of the boost request in flight, or -1 when there is none.
     */
    private var lastRequestID = -1

    /**
     * Reports one view of the post to the server: playTime is the seconds of playback, and view
     * time is the whole seconds since startViewTime. Example: viewing began 12,500 ms ago, which
     * gives 12.
     */
    fun callPlayAndViewTime(rubinoObject: RubinoNewPostObject?, playTime: Int) {

        val postID = rubinoObject?.post?.id
        MyLog.e("callPlayTime", "postID $postID playTime $playTime view time ${(System.currentTimeMillis() - (rubinoObject?.startViewTime
                ?: System.currentTimeMillis())) / 1000}")
        if (rubinoObject != null) {
            val viewTimeSeconds = ((System.currentTimeMillis() - rubinoObject.startViewTime) / 1000).toInt()
            val input = AddPostViewInput(rubinoObject.post?.id, rubinoObject.getProfileIDFromPost(), 0, playTime, viewTimeSeconds, rubinoObject.post?.track_id)
            rubinoCore.addPostView(null, input)
        }
    }

    private val listAdapter = Adapter()

    /**
     * Uses the first completely visible row, so this returns null mid-swipe when no row is fully
     * shown, and also for the loading row.
     */
    val currentCell: ReelCell?
        get() {
            val lm = listView?.layoutManager as LinearLayoutManager
            val pos = lm.findFirstCompletelyVisibleItemPosition()
            if (pos < 0) return null

            val vh = listView?.findViewHolderForAdapterPosition(pos) ?: return null
            return vh.itemView as? ReelCell
        }


    /**
     * Pauses rather than releases, so onResume can continue from the current state.
     */
    private fun pauseAllPlayers() {
        val rv = listView
        if (rv != null) {
            val count = rv.childCount
            for (i in 0 until count) {
                val child = rv.getChildAt(i)
                if (child is ReelCell) {
                    child.pausePlayer()
                }
            }
        }
    }

    /**
     * Releases every attached cell's player, including the current one.
     */
    private fun releaseAllPlayers() {
        val rv = listView
        if (rv != null) {
            val count = rv.childCount
            for (i in 0 until count) {
                val child = rv.getChildAt(i)
                if (child is ReelCell)
                    child.stopAndReleasePlayer()
            }
        }
    }

    /**
     * Preload state. lastPreloadPosition is -1 until the first pass, and maxPreloadCount is how
     * many posts ahead are fetched.
     */
    var preloadEnabled:Boolean = true
        private set
    private var lastPreloadPosition: Int = -1
    private var currentPositionForPreload:Int?=null
    private var maxPreloadCount:Int = 2
    private var preLoadRunnable: Runnable = Runnable { preload() }

    /**
     * The 350 ms delay debounces the repeated calls from idle-scroll, resume and page-load events
     * into a single pass.
     */
    fun setPreloadVideoRunnable() {
        AndroidUtilities.cancelRunOnUIThread(preLoadRunnable)
        AndroidUtilities.runOnUIThread(preLoadRunnable, 350)
    }

    /**
     * Also clears the remembered position, so the next pass starts from the current cell.
     */
    fun cancelPreloadVideoRunnable() {
        currentPositionForPreload = null
        AndroidUtilities.cancelRunOnUIThread(preLoadRunnable)
        cancelAllLoadingFiles()
    }

    /**
     * Every queued load is cancelled and the set is emptied, so later passes start with a clean
     * set.
     */
    fun cancelAllLoadingFiles() {
        if (!loadingFiles.isEmpty()) {
            for (obj in loadingFiles) {
                FileLoaderRubinoPost.getInstance(UserConfig.selectedAccount).cancelLoadFile(obj)
            }
            loadingFiles.clear()
        }
    }

    /**
     * Preloads media for the next maxPreloadCount posts after the current one. A jump of more than
     * maxPreloadCount rows from the last pass cancels the earlier loads first. Example: from 3 to
     * 7 the distance is 4, which is over 2, so the loads are cancelled.
     */
    private fun preload() {
        val currentCell = this.currentCell
        val exoPlayer: SimpleExoPlayer? = currentCell?.exoPlayer
        if (exoPlayer != null && exoPlayer.playbackState != Player.STATE_READY && exoPlayer.playbackState != Player.STATE_ENDED) {
            // retry later until the current video is ready or ended
            setPreloadVideoRunnable()
            return
        }
        this.currentPositionForPreload = this.currentCell?.postObject?.position
        val maxPreloadCount = this.maxPreloadCount
        RubinoPerfLog.log("REELS preload pass position=${this.currentPositionForPreload} maxPreloadCount=$maxPreloadCount")
        if (this.currentPositionForPreload != null) {
            val position: Int = this.currentPositionForPreload!!
            if (lastPreloadPosition >= 0 && Math.abs(position - lastPreloadPosition) > this.maxPreloadCount) {
                cancelAllLoadingFiles()
            }
            lastPreloadPosition = position

            try {
                // First pass: covers for the upcoming posts (a video's imageObject, or the photo
                // itself), so still images are queued before any video.
                for (i in 1..maxPreloadCount) {
                    val photo: PhotoViewerObject? = photoAt(position + i)
                    if (photo != null) {
                        if (photo.isVideo) {
                            val imageObject: PhotoViewerObject? = photo.imageObject
                            if (imageObject != null) {
                                loadingFiles.add(imageObject)
                                NewRubinoPostListActivity.preloadPhoto(currentAccount, imageObject)
                            }
                        } else {
                            loadingFiles.add(photo)
                            NewRubinoPostListActivity.preloadPhoto(currentAccount, photo)
                        }
                    }
                }
                // Second pass: the video files. The last argument is (maxPreloadCount - i) * 2,
                // which is 2 for the next post and 0 for the one after it.
                for (i in 1..maxPreloadCount) {
                    val photo: PhotoViewerObject? = photoAt(position + i)
                    if (photo != null && photo.isVideo) {
                        loadingFiles.add(photo)
                        NewRubinoPostListActivity.preloadVideo(currentAccount, photo, (maxPreloadCount - i) * 2)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns the slide's currently selected photo for that post. It returns null past the end of
     * the list, or when the slide, its photo list or a valid index is missing.
     */
    private fun photoAt(index: Int): PhotoViewerObject? {
        val post: RubinoNewPostObject? =
                if (index < postList.size) postList[index] else null
        if (post != null) {
            val slide = post.photoSlideObject ?: return null
            val photos: ArrayList<PhotoViewerObject> = slide.photos
                    ?: return null
            val current: Int = slide.currentIndex
            if (current >= 0 && current < photos.size) {
                return photos[current]
            }
        }
        return null
    }

    /**
     * Starts true, so no page is requested before the first onResume.
     */
    private var paused = true

    override fun needExtraStatusSpace(): Boolean {
        return true
    }

    /**
     * Values stored in type: PROFILE_TYPE, RELATED_TYPE and SEARCH_TYPE each select a different
     * request in loadPosts.
     */
    companion object {
        val PROFILE_TYPE = 0
        val RELATED_TYPE = 1
        private val SEARCH_TYPE = 2
    }

    /**
     * Built on first use, which is in onResume, once context is available.
     */
    val smoothScroller: RGHSmoothScroller by lazy {
        RGHSmoothScroller(context)
    }

    private var maxDy = AndroidUtilities.dp(56f)

    private val powerManager: PowerManager by lazy {
        (ApplicationLoader.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
    }

    /**
     * A full wake lock keeps the screen on during playback. Its tag is the fragment's classGuid.
     */
    private val wakeLock : PowerManager.WakeLock by lazy {
        powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, classGuid.toString() + "")
    }

    /**
     * The trailing placeholder row shown while more posts can load. Its camera icon starts a new
     * post, and a 90 dp flicker bar sits 24 dp above the bottom.
     */
    class ReelLoadingView(context: Context) : FrameLayout(context) {
        var flicker: NewFlickerLoadingView = NewFlickerLoadingView(context)
        var imageView: ImageView = ImageView(context)


        init {
            setBackgroundColor(Color.parseColor("#555555"))
            imageView.setImageResource(R.drawable.ic_reels_camera)
            imageView.setPadding(AndroidUtilities.dp(8f), AndroidUtilities.dp(8f), AndroidUtilities.dp(8f), AndroidUtilities.dp(8f))
            imageView.setOnClickListener {
                MainClickHandler.getInstance().addRubinoPost()
            }
            flicker.setViewType(30)
            flicker.setParentSize(AndroidUtilities.displaySize.x, AndroidUtilities.dp(90f), 0f)
            flicker.colorString = "#FF808080"
            flicker.colorString2 = "#80777777"
            flicker.setItemSize(1, AndroidUtilities.displaySize.x, AndroidUtilities.dp(90f), 0)


            // The icon sits in the top corner at the end of the reading direction: right for
            // left-to-right, left for right-to-left.
            addView(imageView, LayoutHelper.createFrame(40, 40f, (if (LocaleController.isRTL) Gravity.LEFT else Gravity.RIGHT) or Gravity.TOP, 0f, 8f, 8f, 0f))
            addView(flicker, LayoutHelper.createFrame(-1, 90f, Gravity.BOTTOM, 0f, 0f, 0f, 24f))
        }
    }

    /**
     * A load starts once the last visible row is this many rows or fewer from the end.
     */
    private val LOAD_ITEM_OFFSET = 2
    /**
     * Example: 11 rows with only row 8 visible gives visibleItemCount 1, so
     * lastVisibleItemPosition is 9. 11 minus 9 is 2, which is within the offset, so loadPosts
     * runs.
     */
    private fun checkScrollForLoad() {
        val rv = listView
        val layoutManager = rv?.layoutManager as? LinearLayoutManager ?: return
        if (paused) return
        val visibleItemCount = if (layoutManager.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) 0
        else Math.abs(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()) + 1

        if (visibleItemCount > 0) {
            val totalItemCount = listAdapter.getItemCount()
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = firstVisibleItemPosition + visibleItemCount

            if (totalItemCount - lastVisibleItemPosition <= LOAD_ITEM_OFFSET && !isLoading && hasContinue) {
                loadPosts()
            }
        }
    }

    /**
     * Sends one page request chosen by type, continuing from startId. Profile and related requests
     * ask for 30 posts.
     */
    private fun loadPosts() {
        if (!hasContinue)
            return
        if (isLoading)
            return
        isLoading = true
        val profile_post_type = ProfilePostType.Reels
        var observable: Observable<RubinoPostList>? = null
        if (type == PROFILE_TYPE) {
            observable = ServiceLocator.getInstance(this.currentAccount).rubinoCore.getProfilePostsObservable(null, profileId, startId, 30, profile_post_type)
        } else if (type == SEARCH_TYPE) {
            observable = ServiceLocator.getInstance(this.currentAccount).rubinoCore.getSearchPostsObservable(null, searchText, startId, searchKey, searchUsageEnum)
        } else {
            // falls back to the post id request when there is no selected post or it gives no observable
            observable = (if (selectedPost != null) ServiceLocator.getInstance(this.currentAccount).rubinoCore.getRelatedPostsObservable(null, selectedPost, selectedPost?.post?.id, selectedPost?.getProfileIDFromPost(), startId, selectedPost?.post?.track_id, 30, relatedLocationEnum, selectedPostPosition) else null)
                    ?: ServiceLocator.getInstance(this.currentAccount).rubinoCore.getRelatedPostsObservable(null, null, selectedPostID, selectedPostProfileID, startId, selectedPostTrackID, 30, relatedLocationEnum, selectedPostPosition)
        }

        // Results are handled on the main thread because they change the adapter.
        val d: Disposable = observable!!.observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : DisposableObserver<RubinoPostList>() {
            override fun onNext(b: RubinoPostList) {
                // The row count is captured before appending; it includes the loading row and is
                // used as the insertion point.
                val position = listAdapter.itemCount
                isLoading = false
                var changeAll = false
                if (type == RELATED_TYPE) {
                    // Only the first related page from ids (no selected post, no startId) replaces
                    // the list wholesale.
                    if (selectedPost == null && startId == null)
                    {
                        changeAll = true
                        postList.clear()
                        if (b.selectedPost != null) {
                            postList.add(b.selectedPost!!)
                        }
                    }
                }

                if (b.posts != null)
                    postList.addAll(b.posts)
                // The next request continues from nextStartId. When the server's hasContinue is
                // false, loading stops and the loading row goes away.
                hasContinue = b.hasContinue
                startId = b.nextStartId
                if (changeAll)
                    updateRows()
                else
                    updateRowsOnAddPost(position)
                if (preloadEnabled)
                    setPreloadVideoRunnable()
                // The observer disposes itself after the first page, so each request adds at most
                // one batch.
                dispose()
            }

            override fun onError(e: Throwable) {
                isLoading = false
                dispose()
            }

            override fun onComplete() {
                dispose()
            }
        })
        // Added to the fragment's composite so it can be disposed along with the fragment.
        compositeDisposable!!.add(d)
    }

    private fun updateRows() {
        listAdapter.notifyDataSetChanged()
    }

    /**
     * position is the old row count, including the loading row. Example: 11 old rows, 30 posts
     * added, more still to come: row 10 changes from loader to post and 30 rows are inserted at
     * 11. With no posts added and no more to come: 10 rows against 11, so row 10 is removed.
     */
    private fun updateRowsOnAddPost(position: Int) {
        var position = position
        if (position < 0)
            position = 0
        val currentCount = listAdapter.itemCount
        if (position > 0 && currentCount >= position)
            listAdapter.notifyItemRangeChanged(position-1,1)
        if (currentCount > position) {
            listAdapter.notifyItemRangeInserted(position, currentCount - position)
        } else if (currentCount < position) {
            listAdapter.notifyItemRangeRemoved(currentCount, position - currentCount)
        }
    }


    /**
     * The first tick comes after 10 ms, and timerRunnable then repeats each second.
     */
    fun startTimer(){
        handler.postDelayed(timerRunnable,10)
    }

    /**
     * Removes both the pending tick and any later repeat, because timerRunnable reposts the same
     * object.
     */
    fun cancelTimer(){
        handler.removeCallbacks(timerRunnable)
    }


    /**
     * The overlay top bar: a back arrow on the reading-start side and a white title placed next to
     * it. A null title falls back to the "reels" string.
     */
    class ActionBarView(context: Context, s:String?) : FrameLayout(context) {

        var imageView: ImageView = ImageView(context)
        var textView: TextView = ViewHelper.createTextViewRubino(context, 14,  Color.WHITE, false)
        var imageSize = 48f

        init {
            imageView.setImageResource(R.drawable.ic_arrow_back_white)
            imageView.setPadding(AndroidUtilities.dp(12f), AndroidUtilities.dp(12f), AndroidUtilities.dp(12f), AndroidUtilities.dp(12f))
            // The arrow is turned 180 degrees in left-to-right layouts and left unrotated in
            // right-to-left ones.
            if (LocaleController.isRTL) imageView.rotation = 0f else imageView.rotation = 180f
            addView(imageView, LayoutHelper.createFrame(imageSize.toInt(), imageSize, (if (LocaleController.isRTL) Gravity.RIGHT else Gravity.LEFT) or Gravity.CENTER_VERTICAL, 0f, 0f, 0f, 0f))
            textView.text = s?:LocaleController.getString(R.string.reels)
            // The title's start margin is imageSize + 8, so the text clears the 48-unit arrow on
            // whichever side it sits.
            addView(textView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (if (LocaleController.isRTL) Gravity.RIGHT else Gravity.LEFT) or Gravity.CENTER_VERTICAL, if (!LocaleController.isRTL) 8 + imageSize else 0f, 0f, if (LocaleController.isRTL) 8 + imageSize else 0f, 0f))


        }
    }

}
