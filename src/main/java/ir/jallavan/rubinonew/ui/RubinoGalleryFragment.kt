/*
 * Shows a full-screen media picker: an action bar with a title, a horizontal strip of camera,
 * photos and videos shortcuts, an album drop-down, and a three-column grid of gallery cells.
 * loadGalleryPhotosAlbums queries MediaStore on a low-priority background thread and groups rows
 * into albums. It then posts the result to the UI thread, where broadcastNewPhotos replaces the
 * album fields, picks the selected album and notifies the delegate. The grid adapter reads only
 * selectedAlbumEntry, so changing that field and calling notifyDataSetChanged or updateAlbumsView
 * is what changes the grid. A generation counter drops results from any load that a newer call has
 * superseded.
 */
package ir.jallavan.rubinonew.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.rbmain.a.R
import ir.jallavan.rghapp.RGHMediaHelper.AlbumEntry
import ir.jallavan.rghapp.RGHMediaHelper.PhotoEntry
import ir.jallavan.rghapp.rubinoPostSlider.AlbumsBottomSheet
import ir.jallavan.rghapp.rubinoPostSlider.RGHSmoothScroller
import ir.jallavan.rubinonew.model.TextWithIconModel
import ir.jallavan.rubinonew.ui.cells.RubinoGalleryCell
import ir.jallavan.rubinonew.ui.cells.TextWithIconCell
import ir.velsavan.iptv.fragment.rubino.RecyclerListView
import ir.velsavan.iptv.fragment.rubino.RubinoLoadingCell
import ir.velsavan.iptv.helper.DimensionHelper
import ir.velsavan.iptv.model.RubinoCameraTypeItem

import java.util.Collections

import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.FileLog
import org.melriria.messenger.LocaleController
import org.melriria.ui.ActionBar.ActionBar
import org.melriria.ui.ActionBar.ActionBarMenuItem
import org.melriria.ui.ActionBar.BaseFragment
import org.melriria.ui.ActionBar.Theme
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.ViewHelper

/**
 * All album fields are assigned only on the UI thread, so adapters and menus can read them without
 * locking; the worker thread builds its own lists and hands them over when it finishes.
 */
class RubinoGalleryFragment : BaseFragment() {

    /**
     * Tags stored on strip entries and compared in the strip click handler;
     * setGalleryFilterOptions only ever adds entries tagged with CAMERA_ITEM, PHOTOS_ITEM or
     * VIDEOS_ITEM.
     */
    private val DRAFTS_ITEM = 1
    private val TEMPLATES_ITEM = 2
    private val PHOTOS_ITEM = 3
    private val VIDEOS_ITEM = 4
    private var CAMERA_ITEM = 0

    /**
     * Stays null until setInitTypeForGallery runs; reel limits the strip to the camera entry,
     * story is passed to every grid cell on bind, and live is never stored.
     */
    private var currentTypeGallery: RubinoCameraTypeItem.RubinoCameraTypeEnum? = null
    /**
     * Bound as strings into the selection placeholders, so a 200x400 photo is excluded because its
     * width of 200 is below 250, while a 250x250 photo passes.
     */
    private val MEDIA_DIMENSION_LIMIT = "250"
    private val MIN_DURATION = "3000"

    /**
     * Argument order must match the placeholder order in the selection strings: width, height,
     * then duration for videos.
     */
    private val conditionArguments = arrayOf(MEDIA_DIMENSION_LIMIT, MEDIA_DIMENSION_LIMIT)
    private val conditionArgumentsVideo = arrayOf(MEDIA_DIMENSION_LIMIT, MEDIA_DIMENSION_LIMIT, MIN_DURATION)
    private val condition = "(width>=? and height>=?)"
    /**
     * Adds a lower bound on DURATION, so only clips whose duration is at least MIN_DURATION pass
     * the filter, on top of the same width and height limits used for photos.
     */
    private val conditionVideo = if (Build.VERSION.SDK_INT > 28) {
        "(width>=? and height>=? and " + MediaStore.Video.Media.DURATION + ">=?)"
    } else {
        "(width>=? and height>=? and " + MediaStore.Video.Media.DURATION + ">=?)"
    }
    /**
     * Above SDK 28 the date column is DATE_MODIFIED, otherwise DATE_TAKEN; the sort order and the
     * column lookup in the loader make the same choice and must stay in step with it.
     */
    private val projectionPhotos = arrayOf("_id", "bucket_id", "bucket_display_name", MediaStore.Images.Media.DATA, if (Build.VERSION.SDK_INT > 28) MediaStore.Images.Media.DATE_MODIFIED else MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION, "width", "height", MediaStore.Images.Media.SIZE)
    /**
     * Puts DURATION in the slot where the photo projection has ORIENTATION; the loader reads that
     * value into the PhotoEntry argument that carries orientation for photos.
     */
    private val projectionVideo = arrayOf("_id", "bucket_id", "bucket_display_name", MediaStore.Video.Media.DATA, if (Build.VERSION.SDK_INT > 28) MediaStore.Video.Media.DATE_MODIFIED else MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION, "width", "height", MediaStore.Video.Media.SIZE)
    /**
     * Replaced as a whole by broadcastNewPhotos, sorted in updateAlbumsView, offered in the albums
     * sheet, and searched by bucketId to keep the selection across reloads.
     */
    private var allMediaAlbums: ArrayList<AlbumEntry> = ArrayList()
    private var videoAlbums: ArrayList<AlbumEntry> = ArrayList()
    /**
     * Readable from outside but rebound only by broadcastNewPhotos on the UI thread.
     */
    var allPhotosAlbum: AlbumEntry? = null
        private set

    /**
     * The combined recents album holding both photos and videos; the recents menu row and the
     * Recent filter select it.
     */
    private var galleryAlbumEntry: AlbumEntry? = null
    var allVideosAlbum: AlbumEntry? = null
        private set

    /**
     * The only source the grid reads; when it is null, getItemCount returns 0 and the grid is
     * empty.
     */
    private var selectedAlbumEntry: AlbumEntry? = null
    /**
     * Created once with the fragment and exposed as currentListView; createView configures it and
     * places it in the list container.
     */
    private var listView: RecyclerListView = RecyclerListView(context)
    /**
     * True until the first result reaches broadcastNewPhotos; createView reads it to decide
     * whether the progress overlay starts visible.
     */
    private var loadingPhotos: Boolean = true
    /**
     * Each load call increments it on the caller's thread, and the worker captures that value.
     * Only a result whose captured value still equals the field is delivered. For example, a
     * photos load (1) followed by a videos load (2) drops the photos result if it arrives later.
     */
    @Volatile
    private var loadGeneration = 0
    private var adapter: GalleryAdapter? = null
    private var progressView: LinearLayout? = null
    private var albumTextView: TextView? = null
    private var listContainer: FrameLayout? = null
    private var progressBar: View? = null
    private var smoothScroller: RGHSmoothScroller? = null
    private var actionBarTitleContainer: ActionBarMenuItem? = null
    private var title: String? = null
    private var actionBarFirstTitle: TextView? = null
    private var layoutDelegate: AddPostGridLayoutDelegate? = null

    /**
     * Positions of the popup menu entries, assigned each time showMenu runs; -1 means the entry is
     * left out.
     */
    private var recentsRow = -1
    private var photosRow = -1
    private var videosRow = -1
    private var albumsRow = -1

    /**
     * Lazy because it casts context to Activity, which only works once the fragment has an
     * Activity context; createView is its first reader.
     */
    private val screenWidth: Float by lazy {
        DimensionHelper.getScreenMinDimension(context as Activity).toFloat()
    }

    private val screenHeight: Float by lazy {
        DimensionHelper.getScreenMaxDimension(context as Activity).toFloat()
    }
    /**
     * Stays -1 until createView computes it; createHolder passes it to every cell, so no holder
     * may be built before that.
     */
    private var itemWidth  = -1

    private val albumContainer: FrameLayout by lazy {
        FrameLayout(context)
    }
    /**
     * Backing list of HorizontalListAdapter; the click handler reads the tag of the tapped
     * position from it.
     */
    private var horizontalList: ArrayList<TextWithIconModel> = ArrayList()
    private val horizontalListAdapter: HorizontalListAdapter = HorizontalListAdapter(context)

    /**
     * True only below Lollipop; it switches the album label, the popup rows, the list given to the
     * albums sheet and the default selection to video-only behaviour.
     */
    private val justVideos get() = Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP

    /**
     * Resets the album label and rebuilds the strip: camera always comes first, and photos and
     * videos are added only when the type is not reel, so a reel gallery shows one entry.
     */
    private fun setGalleryFilterOptions(){
        albumTextView?.text = if(justVideos){
            LocaleController.getString("AllVideos", R.string.AllVideos)
        }else{
            LocaleController.getString("RubinoRecents", R.string.RubinoRecents)
        }
        // Clearing first keeps repeated calls from stacking duplicate entries.
        horizontalList.clear()
        horizontalList.add(
            TextWithIconModel(
                LocaleController.getString("ChatCamera", R.string.ChatCamera),
                R.drawable.ic_rubino_camera_outline,
                false
            ).apply {
                // The strip click handler matches this tag to decide which action to run.
                tag = CAMERA_ITEM
            }
        )

        if(currentTypeGallery != RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            horizontalList.add(
                TextWithIconModel(
                    LocaleController.getString("RubinoPhotos", R.string.RubinoPhotos),
                    R.drawable.ic_rubino_photos,
                    false
                ).apply {
                    tag = PHOTOS_ITEM
                }
            )
        }

        if(currentTypeGallery != RubinoCameraTypeItem.RubinoCameraTypeEnum.reel)
            horizontalList.add(TextWithIconModel(
                LocaleController.getString("RubinoVideos", R.string.RubinoVideos),
                R.drawable.ic_rubino_videos,
                false
            ).apply {
                tag = VIDEOS_ITEM
            }
        )

        // Refreshes the strip when this runs after the strip's view is already attached.
        horizontalListAdapter.notifyDataSetChanged()
    }

    /**
     * Builds a black action bar with a close icon and a title container inserted at child index 2.
     * The title comes from currentTypeGallery, so calling setInitTypeForGallery before this
     * decides the first title; later calls update the text through actionBarFirstTitle.
     */
    override fun createActionBar(context: Context?): ActionBar {
        val actionBar = super.createActionBar(context)
        actionBar.setCastShadows(false)
        // createView adds the bar itself as the first child of its vertical layout.
        actionBar.setAddToContainer(false)
        actionBar.isSmallActionBar = isSmallActionBar
        actionBar.setBackgroundColor(Color.BLACK)
        actionBar.setBackButtonImage(R.drawable.ic_close_white)
        actionBar.setItemsColor(Color.WHITE, false)
        val menu = actionBar.createMenu()
        actionBarTitleContainer = ActionBarMenuItem(context, menu, 0, 0).apply {
            setRtlLayout(this@RubinoGalleryFragment.rtlLayout)
        }
        // The left margin is 40, and the right margin is 64 on tablets and 56 otherwise.
        actionBar.addView(actionBarTitleContainer, 2,
            LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT.toFloat(), Gravity.CENTER, 40F, 0F,
                (if (AndroidUtilities.isTablet()) 64 else 56).toFloat(), 0F)
        )

        actionBarFirstTitle = initiateActionBarTitleTextViews(context)

        // For any other type, title keeps an earlier value or stays null, which shows as an empty
        // string.
        when (currentTypeGallery) {
            RubinoCameraTypeItem.RubinoCameraTypeEnum.reel -> title = LocaleController.getString(
                R.string.newReel
            )
            RubinoCameraTypeItem.RubinoCameraTypeEnum.story -> title = LocaleController.getString(
                R.string.storyy
            )
            else -> {}
        }

        actionBarFirstTitle?.text = title ?: ""
        actionBarTitleContainer?.addView(actionBarFirstTitle,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT.toFloat(), (if (LocaleController.isRTL) Gravity.RIGHT else Gravity.LEFT) or Gravity.CENTER_VERTICAL, 4F, 0F, 0F, 0F)
        )
        (actionBarFirstTitle?.layoutParams as ViewGroup.MarginLayoutParams).topMargin = AndroidUtilities.statusBarHeight / 2

        // Only id -1 is handled, as the back button, and it is forwarded to the application
        // activity's onBackPressed; other ids do nothing.
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick(){
            override fun onItemClick(id: Int) {
                if(id == -1){
                    ApplicationLoader.applicationActivity.onBackPressed()
                }
            }
        })

        return actionBar
    }

    /**
     * Single-line title that ends with an ellipsis when too long, white, medium weight, 16dp, with
     * 4dp right padding.
     */
    private fun initiateActionBarTitleTextViews(context: Context?): TextView {
        val tv = TextView(context)
        tv.gravity = Gravity.LEFT
        tv.isSingleLine = true
        tv.setLines(1)
        tv.maxLines = 1
        tv.ellipsize = TextUtils.TruncateAt.END
        tv.setTextColor(Color.WHITE)
        tv.typeface = Theme.getRubinoTypeFaceMedium()
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        tv.setPadding(0, 0, AndroidUtilities.dp(4F), 0)
        return tv
    }

    /**
     * Stacks the action bar, the shortcut strip, the album drop-down and then a FrameLayout with
     * weight 1 that takes the remaining height. Inside that frame the grid and the progress
     * overlay sit on top of each other.
     */
    override fun createView(context: Context): View {
        fragmentView = LinearLayout(context).apply{
            orientation = LinearLayout.VERTICAL
        }

        (fragmentView as LinearLayout).addView(
            actionBar,
            LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
        )
        // A negative top margin equal to the status bar height pulls the bar up, while the title
        // inside it gets half that height as its own top margin.
        val params = actionBar.layoutParams
        (params as ViewGroup.MarginLayoutParams).topMargin = -AndroidUtilities.statusBarHeight

        val horizontalViewList = RecyclerListView(context).apply{
            setBackgroundColor(Color.BLACK)
            clipToPadding = false
            setPadding(AndroidUtilities.dp(8F), AndroidUtilities.dp(4F), AndroidUtilities.dp(8F), AndroidUtilities.dp(8F))
            layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            adapter = horizontalListAdapter
        }
        // Reads the tapped entry's tag: camera goes to the delegate, photos reloads photos only,
        // and videos reloads videos only; drafts and templates tags do nothing.
        horizontalViewList.setOnItemClickListener(object : RecyclerListView.OnItemClickListener{
            override fun onItemClick(v: View?, position: Int) {
                val tag = horizontalList[position].tag
                if (tag != null && tag == CAMERA_ITEM) {
                    layoutDelegate?.onCameraClicked()
                } else if (tag != null && tag == DRAFTS_ITEM) {

                } else if (tag != null && tag == TEMPLATES_ITEM) {

                } else if (tag != null && tag == PHOTOS_ITEM) {
                    // A photo-only load makes broadcastNewPhotos hand allPhotosAlbum's list to the
                    // delegate; a video-only load hands over allVideosAlbum's list.
                    loadGalleryPhotosAlbums(true, false)
                } else if (tag != null && tag == VIDEOS_ITEM) {
                    loadGalleryPhotosAlbums(false, true)
                }
            }
        })
        (fragmentView as LinearLayout).addView(
            horizontalViewList,
            LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL,
                0, 16,
                0,0
            )
        )

        // Places the album drop-down between the strip and the grid.
        createAlbumsView(fragmentView as LinearLayout)

        // One third of the smaller screen side minus 2dp; for example 1080 px at 3x density gives
        // 360 - 6 = 354.
        itemWidth = (screenWidth / 3 - AndroidUtilities.dp(2f)).toInt()

        adapter = GalleryAdapter(context)
        // Must come after itemWidth is set, since createCache builds eight holders that size their
        // cells from it.
        adapter?.createCache()

        listContainer = FrameLayout(context)
        listView.apply{
            setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING)
            itemAnimator = null
            clipToPadding = false
            setSectionsType(2)
            // Continuing the example, 1080 / 354 = 3.05 gives 3 columns, and the right padding is
            // (1080 - 1062) / 2 = 9; the grid span itself is fixed at 3.
            val columnCount = (screenWidth / itemWidth).toInt()
            setPadding(
                0,
                0,
                (screenWidth - itemWidth * columnCount).toInt() / 2,
                0
            )
            layoutManager = GridLayoutManager(
                context,
                3
            )
        }

        listContainer?.addView(
            listView,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )

        progressBar = RubinoLoadingCell(context, false)

        progressView = LinearLayout(context).apply{
            setWillNotDraw(false)
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(
                progressBar,
                LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }

        listContainer?.addView(
            progressView,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )

        // Stops any fling before the adapter is attached.
        listView.stopScroll()
        listView.setAdapter(adapter)

        // While the first load is pending the overlay covers the grid and no empty view is set;
        // after a load it starts hidden.
        if (loadingPhotos) {
            progressView?.visibility = View.VISIBLE
            listView.setEmptyView(null)
        } else {
            progressView?.visibility = View.GONE
        }

        (fragmentView as LinearLayout).addView(
            listContainer,
            LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1F,
                Gravity.TOP or Gravity.LEFT,
                4, 16,
                0,0
            )
        )

        smoothScroller = RGHSmoothScroller(context)

        // Only taps on gallery cells reach the delegate, carrying the entry that cell was bound
        // to.
        listView.setOnItemClickListener(object : RecyclerListView.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int) {
                if (view is RubinoGalleryCell) {
                    layoutDelegate?.onItemClicked(view.photoEntry)
                }
            }
        })
        return fragmentView
    }

    /**
     * Builds the album drop-down: a 12x12 arrow at the right edge with the label 20 units to its
     * left, and tapping it opens showMenu.
     */
    private fun createAlbumsView(fragmentView: ViewGroup) {
        val dropDownImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ic_drop_down_arrow)
            setPadding(0, 0, 0, AndroidUtilities.dp(1f))
        }

        albumContainer.addView(
            dropDownImage,
            LayoutHelper.createFrame(
                12,
                12,
                Gravity.CENTER  or Gravity.RIGHT
            )
        )
        albumTextView = ViewHelper.createTextViewRubino(context, 16, Color.WHITE, false)?.apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        albumContainer.addView(
            albumTextView,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT.toFloat(),
                Gravity.CENTER or Gravity.RIGHT,
                16F, 0F, 20F, 0F
            )
        )
        // Initial label only; updateAlbumsView replaces it with the selected album's bucketName.
        albumTextView?.text = if(justVideos)
            LocaleController.getString("AllVideos", R.string.AllVideos)
        else
            LocaleController.getString("RubinoRecents", R.string.RubinoRecents)

        fragmentView.addView(
            albumContainer,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT.toFloat(),
                Gravity.CENTER_VERTICAL or Gravity.LEFT,
                0F, 8F, 0F, 0F
            )
        )
        albumContainer.setOnClickListener {
            showMenu(albumContainer)
        }
    }

    /**
     * Recomputes the row indices, then fills the entries in that same order, so each item's index
     * equals its row value. Normal devices get recents 0, photos 1, videos 2 and albums 3; below
     * Lollipop they get videos 0 and albums 1.
     */
    private fun showMenu(view: View) {
        val layoutInflater = LayoutInflater.from(context)
        val popupView = layoutInflater.inflate(R.layout.custom_popup_menu, null)
        val layout = popupView.findViewById<LinearLayout>(R.id.popup_container)
        layout.background = Theme.createRoundRectDrawable(
            AndroidUtilities.dp(8f),
            Color.parseColor("#E6000000")
        )
        val list = ArrayList<String>()
        val listIcon = ArrayList<Int>()
        if(justVideos){
            albumsRow = 1
            videosRow = 0
            photosRow = -1
            recentsRow = -1
        }else{
            albumsRow = 3
            videosRow = 2
            photosRow = 1
            recentsRow = 0
        }
        if(recentsRow >= 0){
            list.add(LocaleController.getString(R.string.RubinoRecents))
            listIcon.add(R.drawable.ic_rubino_recents)
        }
        if(photosRow >= 0){
            list.add(LocaleController.getString(R.string.RubinoPhotos))
            listIcon.add(R.drawable.ic_rubino_photos)
        }
        if(videosRow >= 0){
            list.add(LocaleController.getString(R.string.RubinoVideos))
            listIcon.add(R.drawable.ic_rubino_videos)
        }
        if(albumsRow >= 0){
            list.add(LocaleController.getString(R.string.RubinoAlbums))
            listIcon.add(R.drawable.ic_rubino_albums)
        }

        // Focusable, so the popup takes touches while it is shown.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        var i = 0
        for (item in list) {
            val menuItemView = layoutInflater.inflate(R.layout.custom_popup_item, layout, false)
            val icon = menuItemView.findViewById<ImageView>(R.id.item_icon)
            icon.setImageResource(listIcon[i])
            val text = menuItemView.findViewById<TextView>(R.id.item_text)
            text.text = item

            // Copies the loop counter so each listener keeps its own position instead of the final
            // value of i.
            val index  = i
            menuItemView.setOnClickListener {
                // Handle menu item click
                if(index == albumsRow){
                    showAlbumsBottomSheet()
                }else{
                    // If the matching album has not been loaded yet, the selection becomes null
                    // and the grid empties.
                    if(index == recentsRow) selectedAlbumEntry = galleryAlbumEntry
                    else if(index == photosRow) selectedAlbumEntry = allPhotosAlbum
                    else if(index == videosRow) selectedAlbumEntry = allVideosAlbum
                    updateAlbumsView()
                }
                popupWindow.dismiss()
            }
            layout.addView(menuItemView)
            i++
        }
        // A background drawable is set together with isOutsideTouchable so touches outside the
        // popup close it.
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.isOutsideTouchable = true

        // Elevate the popup above other views (for API 21+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10f
        }

        // Shifts the popup 12dp right and 16dp below the anchor.
        val xOff = AndroidUtilities.dp(12f)
        val yOff = AndroidUtilities.dp(16f)
        popupWindow.showAsDropDown(view, xOff, yOff )
    }

    /**
     * Passes videoAlbums when justVideos is true and allMediaAlbums otherwise; both callbacks only
     * change selectedAlbumEntry and refresh through updateAlbumsView.
     */
    private fun showAlbumsBottomSheet() {
        val dialog = AlbumsBottomSheet(this, false, justVideos,
            if (justVideos) videoAlbums else allMediaAlbums,
            object : AlbumsBottomSheet.AlbumSelectDelegate {
                override fun onAlbumSelected(albumEntry: AlbumEntry) {
                    selectedAlbumEntry = albumEntry
                    updateAlbumsView()
                }

                override fun onAlbumFilterSelected(filter: AlbumsBottomSheet.AlbumFilter) {
                    selectedAlbumEntry = when (filter) {
                        AlbumsBottomSheet.AlbumFilter.Recent -> galleryAlbumEntry
                        AlbumsBottomSheet.AlbumFilter.Photo -> allPhotosAlbum
                        AlbumsBottomSheet.AlbumFilter.Video -> allVideosAlbum
                    }
                    updateAlbumsView()
                }
            }
        )
        showDialog(dialog)
    }

     /**
      * Sorts bucketId 0 albums ahead of the rest without changing order inside either group, since
      * Collections.sort is stable. For example [Camera(5), Recents(0), Other(9), AllVideos(0)]
      * becomes [Recents, AllVideos, Camera, Other]. It then hides the drop-down when the list is
      * empty, sets the label, scrolls to the top and rebinds. The adapter must already exist,
      * which means createView has run.
      */
     fun updateAlbumsView() {
        Collections.sort(allMediaAlbums) { o1, o2: AlbumEntry ->
            if (o1.bucketId == 0 && o2.bucketId != 0) {
                return@sort -1
            } else if (o1.bucketId != 0 && o2.bucketId == 0) {
                return@sort 1
            }
            0
        }

        if (allMediaAlbums.isEmpty()) {
            albumContainer.visibility = View.GONE
        } else {
            albumContainer.visibility = View.VISIBLE
            albumTextView?.text = selectedAlbumEntry?.bucketName ?: ""
        }
        listView.scrollToPosition(0)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * May be null; every delegate call in this class goes through a null-safe call.
     */
    fun setLayoutDelegate(layoutDelegate: AddPostGridLayoutDelegate?) {
        this.layoutDelegate = layoutDelegate
    }

    /**
     * A live type returns at once and changes nothing. Other types store the type, rebuild the
     * strip and set the title. The view updates are wrapped in a try block, so a failure there is
     * swallowed after the state has already changed.
     */
    fun setInitTypeForGallery(initType: RubinoCameraTypeItem.RubinoCameraTypeEnum){
        if (initType == RubinoCameraTypeItem.RubinoCameraTypeEnum.live)
            return

        currentTypeGallery = initType
        setGalleryFilterOptions()
        when (currentTypeGallery) {
            RubinoCameraTypeItem.RubinoCameraTypeEnum.reel -> {
                title = LocaleController.getString(R.string.newReel)
            }
            RubinoCameraTypeItem.RubinoCameraTypeEnum.story -> {
                title = LocaleController.getString(R.string.storyy)
            }
            else -> {}
        }

        try {
            actionBarFirstTitle?.text = title ?: ""
            listView.layoutManager?.scrollToPosition(0)
        } catch (e: Exception) {

        }
    }

    val currentListView: RecyclerListView
        get() = listView

    /**
     * onGalleryLoaded receives the photo list of the album that matches the load flags;
     * onItemClicked receives the tapped grid entry; onCameraClicked comes from the strip.
     */
    interface AddPostGridLayoutDelegate {
        fun onGalleryLoaded(albumEntry: ArrayList<PhotoEntry?>)
        fun onItemClicked(photoEntry: PhotoEntry)
        fun onCameraClicked()
    }

    /**
     * Runs both MediaStore passes off the UI thread. Each entry is put into the synthetic albums
     * and into per-bucket albums, and every album in mediaAlbumsSorted is then re-sorted by date.
     * The result is posted back only if no newer call has started. If the needed permission is
     * missing, empty lists and null albums are still delivered.
     */
    fun loadGalleryPhotosAlbums(withPhotos: Boolean, withVideos: Boolean) {
        val generation = ++loadGeneration
        val thread = Thread {
            var cursor: Cursor? = null
            val mediaAlbumsSorted = ArrayList<AlbumEntry>()
            val photoAlbumsSorted = ArrayList<AlbumEntry>()
            val videoAlbumsSorted = ArrayList<AlbumEntry>()
            // albumsByBucket is shared by both passes, so a folder holding photos and videos
            // becomes one mixed album; photoAlbumsByBucket only ever holds photo buckets.
            val albumsByBucket = SparseArray<AlbumEntry?>()
            val photoAlbumsByBucket = SparseArray<AlbumEntry?>()

            // Only the first bucket whose path starts with the camera folder is moved to the
            // front; later matches are appended like any other bucket.
            var cameraBucketId: Int? = null
            var photoCameraBucketId: Int? = null
            // Becomes null if the public directory lookup throws, which turns off camera-bucket
            // detection for this load.
            val cameraFolder: String? = try {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/Camera/"
            } catch (e: Exception) {
                FileLog.e(e)
                null
            }

            // Local albums named like the fields; the fields are assigned only later on the UI
            // thread in broadcastNewPhotos.
            var allPhotosAlbum: AlbumEntry? = null
            var galleryAlbum: AlbumEntry? = null
            var allVideosAlbum: AlbumEntry? = null

            if (withPhotos) {
                try {
                    // Since && binds tighter than ||, this passes below M, or on 33+ with any of
                    // the three media permissions, or on any version with READ_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                (ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                                ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED ||
                                ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) ||
                        ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Sorted by the same date column in descending order, so the first row
                        // read is the newest.
                        cursor = MediaStore.Images.Media.query(
                            ApplicationLoader.applicationContext.getContentResolver(),
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projectionPhotos,
                            condition,
                            conditionArguments,
                            (if (Build.VERSION.SDK_INT > 28)
                                MediaStore.Images.Media.DATE_MODIFIED
                            else MediaStore.Images.Media.DATE_TAKEN )  + " DESC"
                        )

                        if (cursor != null) {
                            var photoIdColumn = -1
                            var bucketIdColumn = -1
                            var bucketNameColumn = -1
                            var dataColumn = -1
                            var dateColumn = -1
                            var orientationColumn = -1
                            var widthColumn = -1
                            var heightColumn = -1
                            var sizeColumn = -1
                            photoIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                            bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
                            bucketNameColumn =
                                cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                            dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                            dateColumn = cursor.getColumnIndex(
                                if (Build.VERSION.SDK_INT > 28
                                ) MediaStore.Images.Media.DATE_MODIFIED else MediaStore.Images.Media.DATE_TAKEN
                            )
                            orientationColumn =
                                cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
                            widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
                            heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
                            sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)

                            // Rows with an empty path are skipped and never become entries.
                            while (cursor.moveToNext()) {
                                val path = cursor.getString(dataColumn)
                                if (TextUtils.isEmpty(path)) {
                                    continue
                                }

                                val imageId = cursor.getInt(photoIdColumn)
                                val bucketId = cursor.getInt(bucketIdColumn)
                                val bucketName = cursor.getString(bucketNameColumn)
                                val dateTaken = cursor.getLong(dateColumn)
                                val orientation = cursor.getInt(orientationColumn).toLong()
                                val photoWidth = cursor.getInt(widthColumn)
                                val photoHeight = cursor.getInt(heightColumn)
                                val photoSize = cursor.getLong(sizeColumn)

                                val photoEntry = PhotoEntry(bucketId, imageId, dateTaken, path, orientation, false, photoWidth, photoHeight, photoSize
                                )

                                // The first kept photo creates the all-photos and recents albums
                                // with bucketId 0, seeded with that entry.
                                if (allPhotosAlbum == null) {
                                    allPhotosAlbum = AlbumEntry(
                                        0,
                                        LocaleController.getString("AllPhotos", R.string.AllPhotos),
                                        photoEntry
                                    )
                                    photoAlbumsSorted.add(0, allPhotosAlbum)
                                }
                                if (galleryAlbum == null) {
                                    galleryAlbum = AlbumEntry(
                                        0,
                                        LocaleController.getString("RubinoRecents", R.string.RubinoRecents),
                                        photoEntry
                                    )
                                    mediaAlbumsSorted.add(0, galleryAlbum)
                                }

                                // Each photo lands in four albums: all photos, recents, its mixed
                                // bucket album and its photo-only bucket album.
                                allPhotosAlbum.addPhoto(photoEntry)
                                galleryAlbum!!.addPhoto(photoEntry)

                                var albumEntry = albumsByBucket[bucketId]
                                if (albumEntry == null) {
                                    albumEntry = AlbumEntry(bucketId, bucketName, photoEntry)
                                    albumsByBucket.put(bucketId, albumEntry)
                                    if (cameraBucketId == null && cameraFolder != null && path != null && path.startsWith(cameraFolder)) {
                                        mediaAlbumsSorted.add(0, albumEntry)
                                        cameraBucketId = bucketId
                                    } else {
                                        mediaAlbumsSorted.add(albumEntry)
                                    }
                                }
                                albumEntry.addPhoto(photoEntry)

                                var photoAlbumEntry = photoAlbumsByBucket[bucketId]
                                if (photoAlbumEntry == null) {
                                    photoAlbumEntry = AlbumEntry(bucketId, bucketName, photoEntry)
                                    photoAlbumsByBucket.put(bucketId, photoAlbumEntry)
                                    if (photoCameraBucketId == null && cameraFolder != null && path != null && path.startsWith(cameraFolder)) {
                                        photoAlbumsSorted.add(0, photoAlbumEntry)
                                        photoCameraBucketId = bucketId
                                    } else {
                                        photoAlbumsSorted.add(photoAlbumEntry)
                                    }
                                }
                                photoAlbumEntry.addPhoto(photoEntry)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure is logged, and the albums collected so far are still delivered.
                    FileLog.e(e)
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close()
                        } catch (e: Exception) {
                            FileLog.e(e)
                        }
                    }
                }
            }

            // Load video albums
            if (withVideos) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                (ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                                ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED ||
                                ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) ||
                        ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Queries the external Files URI with the video projection and the
                        // duration filter, newest first.
                        cursor = MediaStore.Images.Media.query(
                            ApplicationLoader.applicationContext.getContentResolver(),
                            MediaStore.Files.getContentUri("external"),
                            projectionVideo,
                            conditionVideo,
                            conditionArgumentsVideo,
                            (if (Build.VERSION.SDK_INT > 28
                            ) MediaStore.Video.Media.DATE_MODIFIED else MediaStore.Video.Media.DATE_TAKEN) + " DESC"
                        )

                        if (cursor != null) {
                            val photoIdColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                            val bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)
                            val bucketNameColumn =
                                cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                            val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                            val dateColumn = cursor.getColumnIndex(
                                if (Build.VERSION.SDK_INT > 28
                                ) MediaStore.Video.Media.DATE_MODIFIED else MediaStore.Video.Media.DATE_TAKEN
                            )
                            // This index points at DURATION, not orientation.
                            val orientationColumn =
                                cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                            val widthColumn = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH)
                            val heightColumn = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT)
                            val sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)

                            while (cursor.moveToNext()) {
                                val path = cursor.getString(dataColumn)
                                if (TextUtils.isEmpty(path)) {
                                    continue
                                }
                                val imageId = cursor.getInt(photoIdColumn)
                                val bucketId = cursor.getInt(bucketIdColumn)
                                val bucketName = cursor.getString(bucketNameColumn)
                                val dateTaken = cursor.getLong(dateColumn)
                                val duration = cursor.getLong(orientationColumn)
                                val videoWidth = cursor.getInt(widthColumn)
                                val videoHeight = cursor.getInt(heightColumn)
                                val videoSize = cursor.getLong(sizeColumn)

                                // The true flag marks a video, and the duration travels in the
                                // argument that holds orientation for photos.
                                val videoEntry = PhotoEntry(bucketId, imageId, dateTaken, path, duration, true, videoWidth, videoHeight, videoSize)

                                // When the photo pass ran and kept a row, recents already exists
                                // and videos join it; otherwise it is created here.
                                if (galleryAlbum == null) {
                                    galleryAlbum = AlbumEntry(
                                        0,
                                        LocaleController.getString("RubinoRecents", R.string.RubinoRecents),
                                        videoEntry
                                    )
                                    mediaAlbumsSorted.add(0, galleryAlbum)
                                }
                                galleryAlbum.addPhoto(videoEntry)

                                if (allVideosAlbum == null) {
                                    allVideosAlbum = AlbumEntry(
                                        0,
                                        LocaleController.getString("AllVideos", R.string.AllVideos),
                                        videoEntry
                                    )
                                    // Goes to index 2 when the photo pass created albums, by which
                                    // point the list holds at least recents and one bucket, or to
                                    // index 1 right after recents otherwise, so either index is in
                                    // range. For example [Recents, A] becomes [Recents, A,
                                    // AllVideos].
                                    mediaAlbumsSorted.add(if (allPhotosAlbum != null) 2 else 1, allVideosAlbum)
                                    videoAlbumsSorted.add(0, allVideosAlbum)
                                }


                                allVideosAlbum.addPhoto(videoEntry)

                                var albumEntry = albumsByBucket[bucketId]
                                if (albumEntry == null) {
                                    albumEntry = AlbumEntry(bucketId, bucketName, videoEntry)
                                    albumsByBucket.put(bucketId, albumEntry)
                                    // Camera detection continues only if the photo pass picked no
                                    // camera bucket, because cameraBucketId is shared.
                                    if (cameraBucketId == null && cameraFolder != null && path.startsWith(cameraFolder)) {
                                        mediaAlbumsSorted.add(0, albumEntry)
                                        cameraBucketId = bucketId
                                        videoAlbumsSorted.add(0, albumEntry)
                                    } else {
                                        mediaAlbumsSorted.add(albumEntry)
                                        videoAlbumsSorted.add( albumEntry)
                                    }
                                }
                                albumEntry.addPhoto(videoEntry)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    FileLog.e(e)
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close()
                        } catch (e: Exception) {
                            FileLog.e(e)
                        }
                    }
                }
            }

            // Mixed albums get their photos first and their videos afterwards, so each album in
            // mediaAlbumsSorted is re-sorted newest first by dateTaken; an entry dated 300 ends up
            // before one dated 200.
            val count = mediaAlbumsSorted.size
            for (a in 0 until count) {
                val albumEntry = mediaAlbumsSorted[a]
                albumEntry.photos.sortWith { o1, o2 ->
                    if (o1.dateTaken < o2.dateTaken) {
                        return@sortWith 1
                    } else if (o1.dateTaken > o2.dateTaken) {
                        return@sortWith -1
                    }
                    0
                }
            }

            // The generation check runs on the UI thread, where loadGeneration is incremented, so
            // a superseded load never overwrites newer results.
            AndroidUtilities.runOnUIThread {
                if (generation == loadGeneration) {
                    broadcastNewPhotos(mediaAlbumsSorted, videoAlbumsSorted, galleryAlbum, allPhotosAlbum, allVideosAlbum, withPhotos, withVideos) // Broadcast after all albums are sorted
                }
            }
        }
        // Minimum priority keeps the scan from competing with UI work.
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }


    /**
     * Replaces the album fields and tells the delegate which list to use: recents when both flags
     * are set, all photos for photos only, all videos for videos only. It then swaps the selection
     * for the new album with the same bucketId, or picks the default when nothing is selected, and
     * refreshes the grid.
     */
    private fun broadcastNewPhotos(mediaAlbumsSorted: ArrayList<AlbumEntry>, videoAlbumsSorted: ArrayList<AlbumEntry>, recentEntry: AlbumEntry?, allPhotosEntry: AlbumEntry?, allVideosEntry: AlbumEntry?, withPhotos: Boolean, withVideos: Boolean) {
        AndroidUtilities.runOnUIThread {
            allMediaAlbums = mediaAlbumsSorted
            videoAlbums = videoAlbumsSorted
            galleryAlbumEntry = recentEntry
            allPhotosAlbum = allPhotosEntry
            allVideosAlbum = allVideosEntry
            if (withPhotos && withVideos) {
                if (galleryAlbumEntry != null) {
                    layoutDelegate?.onGalleryLoaded(galleryAlbumEntry!!.photos)
                }
            } else if (withPhotos) {
                if (allPhotosAlbum != null) {
                    layoutDelegate?.onGalleryLoaded(allPhotosAlbum!!.photos)
                }
            } else if (withVideos) {
                if (allVideosAlbum != null) {
                    layoutDelegate?.onGalleryLoaded(allVideosAlbum!!.photos)
                }
            }

           // Recents and all videos both use bucketId 0, so a selected bucket-0 album resolves to
           // the first bucket-0 entry in allMediaAlbums. If no bucket matches, the old object
           // stays selected.
           if (selectedAlbumEntry != null) {
                for (albumEntry in allMediaAlbums) {
                    if (albumEntry.bucketId == selectedAlbumEntry!!.bucketId) {
                        selectedAlbumEntry = albumEntry
                        break
                    }
                }
               }else {
                selectedAlbumEntry = if(justVideos) allVideosAlbum else galleryAlbumEntry
            }

            // Clears the first-load flag; the adapter's notifyDataSetChanged override then updates
            // the overlay.
            loadingPhotos = false
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns null for a negative position, a position past the end of the album or no selection.
     */
    private fun getPhotoEntryAtPosition(position: Int): PhotoEntry? {
        if (selectedAlbumEntry != null) {
            return if (position < 0) {
                null
            } else (if (position < selectedAlbumEntry!!.photos.size) {
                selectedAlbumEntry!!.photos[position]
            } else null)
        }
        return null
    }

    /**
     * Grid adapter whose cells show the entries of selectedAlbumEntry; holders come first from a
     * prebuilt cache.
     */
    inner class GalleryAdapter(private val mContext: Context) : RecyclerListView.SelectionAdapter() {
        private var itemsCount: Int = 0
        private val viewsCache = ArrayList<RecyclerListView.Holder>(8)

        /**
         * Returns false for every holder.
         */
        override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean {
            return false
        }

        /**
         * The count is the selected album's size, or 0 without a selection, and it is also stored
         * in itemsCount.
         */
        override fun getItemCount(): Int {
            val offset = 0
            val count = offset + (selectedAlbumEntry?.photos?.size ?: 0)
            itemsCount = count
            return count
        }


        /**
         * After each refresh the progress overlay is made INVISIBLE unless the count is 1 and no
         * album is selected.
         */
        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            if (this === adapter) {
                progressView?.visibility = if (itemCount == 1 && selectedAlbumEntry == null) View.VISIBLE else View.INVISIBLE
            }
        }

        /**
         * Both the cell and its image view are tagged with the bound position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            val view = holder.itemView as RubinoGalleryCell

            view.setPhotoEntry(
                getPhotoEntryAtPosition(i),
                currentTypeGallery == RubinoCameraTypeItem.RubinoCameraTypeEnum.story
            )

            view.imageView.tag = i
            view.tag = i
        }

        override fun getItemViewType(i: Int): Int {
            return 0
        }

        /**
         * Takes holders from the front of the cache until it is empty, then builds new ones.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return if (viewsCache.isNotEmpty()) {
                viewsCache.removeAt(0)
            } else {
                createHolder()
            }
        }

        /**
         * Prebuilds eight holders; it must run after itemWidth is computed.
         */
        fun createCache() {
            for (i in 0..7) {
                viewsCache.add(createHolder())
            }
        }

        /**
         * Every cell is square-cornered to itemWidth and gets the fixed 0.5625 ratio argument.
         */
        private fun createHolder(): RecyclerListView.Holder {
            val cell = RubinoGalleryCell(mContext, itemWidth, 0.5625F)
            return RecyclerListView.Holder(cell)
        }
    }

    /**
     * Binds horizontalList entries to text-with-icon cells; every holder is enabled so taps reach
     * the strip's click listener.
     */
    inner class HorizontalListAdapter (private val context: Context) : org.melriria.ui.Components.RecyclerListView.SelectionAdapter() {

        override fun getItemCount(): Int {
            return horizontalList.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val cell = TextWithIconCell(context)
            return RecyclerListView.Holder(cell)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            val view = holder.itemView as TextWithIconCell
            view.setData(horizontalList[i])
        }

        override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean {
            return true
        }
    }
}
