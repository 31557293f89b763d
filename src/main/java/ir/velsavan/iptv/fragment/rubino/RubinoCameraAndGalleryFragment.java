/*
 * Shows a two-page vertical pager whose first page is a camera and whose second is a media
 * gallery, and sends the chosen media on to the next editing screen. The RecyclerView only holds
 * two empty frames of full-screen size, and the real camera and gallery views sit in
 * linearLayoutContainer, which is scrolled by the same amount so that it follows the pager. init
 * prepares the pager and creates the child fragments, but their views are only attached by init2,
 * which onResume schedules through initRunnable. When scrolling stops, checkPageSelected pauses or
 * resumes the camera after a delay. A touch listener on the gallery list and the scroll flag of
 * containerFrameLayout decide whether the gallery list or the outer pager takes a vertical drag.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.rbmain.a.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.ui.RubinoCameraFragment;
import ir.jallavan.rubinonew.ui.RubinoGalleryFragment;
import ir.velsavan.iptv.PresenterFragment;
import ir.velsavan.iptv.fragment.AddStoryFragment;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.helper.StoryCameraGalleryContainerFrameLayout;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.RubinoCameraTypeItem;
import ir.velsavan.iptv.model.TitleObject;
import ir.velsavan.iptv.model.WidgetStoryObject;
import ir.velsavan.iptv.presenter.abstracts.AbstractPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.Utilities;

public class RubinoCameraAndGalleryFragment extends PresenterFragment {

    /**
     * Attached in init; checkPageSelected asks it which page the pager has settled on.
     */
    private SnapHelper snapHelper;
    /**
     * Index of the last settled page (0 camera, 1 gallery). onResume sets it to -1 so the next
     * checkPageSelected treats the current page as new, and CustomLinearLayoutManager and
     * onBackPressed both branch on it.
     */
    private int currentSnapPosition;
    /**
     * When non-null, it is passed to the camera fragment and, with the camera's widget position,
     * to AddStoryFragment.
     */
    private WidgetStoryObject initWidget;
    private StoryCameraGalleryContainerFrameLayout containerFrameLayout;
    /**
     * Non-null only while init2 is still pending; it clears itself before it runs, so onResume,
     * onPause, onBackPressed and updateType can read it as a flag meaning "views not attached
     * yet".
     */
    private Runnable initRunnable;
    /**
     * Records that the camera was paused by this fragment, so the idle timer resumes it only when
     * it is actually paused.
     */
    private boolean isCameraPause;
    private FrameLayout cameraContainer;
    /**
     * Lets the reel branch of updateType open the gallery just once.
     */
    private boolean firstTime = true;

    /**
     * Holder for the empty page frames; nothing is bound to it.
     */
    public class MyViewHolder extends AbstractPresenter.AbstractViewHolder<TitleObject> {

        public MyViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Timer started by the latest page change. It is disposed as soon as a new scroll begins, so a
     * pending camera pause or resume does not fire during a drag.
     */
    private DisposableObserver scrollIdleDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.story_camera_and_gallery_fragment;
    }

    /**
     * Holds the camera view at index 0 and the gallery view after it, stacked at page height and
     * scrolled in step with mainRecyclerView.
     */
    LinearLayout linearLayoutContainer;

    public RubinoCameraTypeItem.RubinoCameraTypeEnum currentType;

    /**
     * The type decides the layout built in init2 and the screen that nextStep opens.
     */
    public RubinoCameraAndGalleryFragment(RubinoCameraTypeItem.RubinoCameraTypeEnum currentType) {
        initFragmentParams();
        this.currentType = currentType;
    }

    private void initFragmentParams() {
        if (DimensionHelper.isShowstoryNeedFullScreen())
            isFullScreen = true;

        isForceBlackTheme = true;
        needLockOrientation = true;
        fragmentName = "StoryCameraAndGalleryFragment";
    }

    @Override
    public View createView(Context context) {
        ((Activity) context).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // System bars became visible again: re-apply fullscreen and portrait lock shortly after
                    if (ApplicationLoader.applicationActivity.getLastFragment() instanceof RubinoCameraAndGalleryFragment) {
                        // Skipped while paused or once the disposables are gone, so the timer
                        // cannot change the window while this screen is not showing.
                        if (compositeDisposable == null || isPaused)
                            return;
                        compositeDisposable.add(Observable.timer(150, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableObserver<Long>() {
                                    @Override
                                    public void onNext(Long aLong) {
                                        if (DimensionHelper.isShowstoryNeedFullScreen()) {
                                            toggleFullscreenSwitch(true);
                                        }
                                        lockOrientationPortrait();
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                })
                        );
                    }
                } else {
                    MyLog.e("StoryCameraAndGalleryFragment", "onSystemUiVisibilityChange 2");

                }
            }
        });
        // The listener is set before the base view is created; init runs later through the base
        // class.
        return super.createView(context);
    }


    @Override
    protected void findView() {
        super.findView();
        linearLayoutContainer = (LinearLayout) findViewById(R.id.linearLayoutContainer);
        containerFrameLayout = (StoryCameraGalleryContainerFrameLayout) findViewById(R.id.containerFrameLayout);
    }

    @Override
    protected void init() {
        super.init();

        // The pager shows no loading state of its own.
        progressBar.setVisibility(View.INVISIBLE);
        if (DimensionHelper.isShowstoryNeedFullScreen()) {
            toggleFullscreenSwitch(true);
        }
        needLockOrientation = true;
        lockOrientationPortrait();
        swipeBackEnabled = false;
        getFragmentView().setBackgroundColor(mContext.getResources().getColor(R.color.black));
        // A custom manager so that vertical scrolling can be blocked by the camera, by the
        // container flag or by live mode.
        linearLayoutManager = new CustomLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mainRecyclerView.setLayoutManager(linearLayoutManager);
        mainRecyclerView.setAdapter(new CustomAdapter());
        // Snaps each fling or drag to a whole page, so the pager always settles on page 0 or page
        // 1.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mainRecyclerView);

        // Both child fragments are only constructed here; their views are created in init2.
        if (initWidget != null) {
            rubinoCameraFragment = new RubinoCameraFragment(initWidget);
        } else {
            rubinoCameraFragment = new RubinoCameraFragment();
        }

        rubinoGalleryFragment = new RubinoGalleryFragment();

        mainRecyclerView.setPadding(0, 0, 0, 0);

        mainRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                checkMenuProgress();
                // Idle means a page has settled, so the camera state is updated; any other state
                // cancels the pending pause or resume.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkPageSelected();
                } else {
                    if (scrollIdleDisposable != null) {
                        scrollIdleDisposable.dispose();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Moves the real child views by the recycler's own delta. This works only because
                // the pages and the child views use the same height.
                linearLayoutContainer.scrollBy(0, dy);
                super.onScrolled(recyclerView, dx, dy);
                checkMenuProgress();
            }
        });
        // Gives the container the recycler so that it can manage the gesture between the two.
        containerFrameLayout.setRecyclerView(mainRecyclerView);
        checkMenuProgress();
        // Runs after the 200 ms delay set in onResume, not here, and clears the field first so
        // that other callbacks see init as done.
        initRunnable = new Runnable() {
            @Override
            public void run() {
                initRunnable = null;
                init2();
            }
        };
    }

    /**
     * Type and parent layout must be set before createView. The gallery thumbnail starts with an
     * empty path until onGalleryLoaded supplies the first photo.
     */
    private void initCameraFragment() {
        rubinoCameraFragment.setInitTypeForCamera(currentType);
        rubinoCameraFragment.setParentLayout(parentLayout);
        rubinoCameraFragment.createView(mContext);

        rubinoCameraFragment.setLeftBottomImage("",view -> {
            openGallery();
        });

        // In reel mode init2 left an empty placeholder at index 0; it is removed so the camera
        // takes that slot.
        if (cameraContainer != null) {
            linearLayoutContainer.removeView(cameraContainer);
            cameraContainer = null;
        }
        // Inserted at index 0 above the gallery. Its height is the larger screen dimension minus
        // the helper's status-bar height, which matches each pager page.
        linearLayoutContainer.addView(rubinoCameraFragment.fragmentView, 0, new FrameLayout.LayoutParams(DimensionHelper.getScreenMinDimension(((Activity) mContext)), DimensionHelper.getScreenMaxDimension(((Activity) mContext)) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));

    }
    private void initGalleryFragment() {
        rubinoGalleryFragment.setInitTypeForGallery(currentType);
        rubinoGalleryFragment.setParentLayout(parentLayout);
        rubinoGalleryFragment.setLayoutDelegate(new RubinoGalleryFragment.AddPostGridLayoutDelegate() {
            @Override
            public void onItemClicked(RGHMediaHelper.PhotoEntry photoEntry) {
                // Taps are ignored while the pager is still moving or when there is no entry.
                if (mainRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && photoEntry != null) {
                    nextStep(photoEntry);
                }
            }

            @Override
            public void onCameraClicked() {
                openCamera();
            }

            @Override
            public void onGalleryLoaded(ArrayList<RGHMediaHelper.PhotoEntry> photoEntries) {
                // The first entry's path becomes the camera's gallery thumbnail. An empty list
                // leaves the empty-path thumbnail from initCameraFragment.
                if (rubinoCameraFragment != null && photoEntries.size() > 0) {
                    rubinoCameraFragment.setLeftBottomImage(photoEntries.get(0).path, new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            openGallery();
                        }
                    });
                }
            }
        });
        rubinoGalleryFragment.createView(mContext);

        // Decides per move event whether the gallery list or the outer pager owns the drag.
        RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
                Log.e("", "StoryCameraAndGalleryFragment1 action= " + e.getAction());

                switch (e.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        MyLog.e("", "StoryCameraAndGalleryFragment1 move");
                        float eventX = e.getX();
                        float eventY = e.getY();

                        // With no vertical change since the down event, no direction can be
                        // chosen, so the flags are left as they are.
                        if (eventY == downYValue) {
                            return false;
                        }

                        // The direction is worked out again on every move, relative to the down
                        // point and not to the previous event.
                        isUp = false;
                        isDown = false;

                        // A larger y than at touch-down means the finger moved down the screen.
                        if (downYValue < eventY) {
                            MyLog.e("StoryCameraAndGalleryFragment", "down");
                            isDown = true;
                        }

                        if (downYValue > eventY) {
                            MyLog.e("StoryCameraAndGalleryFragment", "up");
                            isUp = true;
                        }

                        boolean isLockScroll = false;

                        MyLog.e("StoryCameraAndGalleryFragment", " canScroll 1" + rubinoGalleryFragment.getCurrentListView().canScrollVertically(1) + " " + isUp);
                        MyLog.e("StoryCameraAndGalleryFragment", " canScroll -1" + rubinoGalleryFragment.getCurrentListView().canScrollVertically(-1) + " " + isDown);
                        // Let the gallery list consume the gesture while it can still scroll in that direction
                        if ((rubinoGalleryFragment.getCurrentListView().canScrollVertically(1) && isUp) || (rubinoGalleryFragment.getCurrentListView().canScrollVertically(-1) && isDown)) {
                            // Keeps ancestors from stealing the drag while the list can still
                            // scroll.
                            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                            isLockScroll = true;
                        }

                        if (rubinoCameraFragment != null) {
                            // The outer pager is enabled only when the list has reached its edge
                            // in the drag direction. For example, with the list at its top
                            // (canScrollVertically(-1) false) and the finger moving down,
                            // isLockScroll stays false, so the drag pulls the camera page back.
                            containerFrameLayout.setScrollEnable(!isLockScroll);
                            MyLog.e("StoryCameraAndGalleryFragment", " isLockScrollBecauseOfCamera " + !isLockScroll);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downXValue = e.getX();
                        downYValue = e.getY();
                        // Each new touch starts with the outer pager disabled until the first move
                        // decides.
                        containerFrameLayout.setScrollEnable(false);
                        MyLog.e("", "StoryCameraAndGalleryFragment1 down= " + downYValue);
                        break;

                    default:
                        break;
                }
                // Never intercepts, so the list always receives the full gesture.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        };
        // Attached to the list the gallery has at this moment.
        rubinoGalleryFragment.getCurrentListView().addOnItemTouchListener(onItemTouchListener);
        // Appended after the camera view or placeholder, so the gallery lines up with page 1.
        linearLayoutContainer.addView(rubinoGalleryFragment.fragmentView, new FrameLayout.LayoutParams(DimensionHelper.getScreenMinDimension(((Activity) mContext)), DimensionHelper.getScreenMaxDimension(((Activity) mContext)) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));

    }

    /**
     * Attaches the child views and applies the type. Reel builds the gallery and scrolls to it
     * first, with a placeholder holding page 0, and creates the camera on a later UI-thread run.
     * Other types build the camera, resume it, then build the gallery.
     */
    protected void init2() {
        if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            cameraContainer = new FrameLayout(getContext());
            linearLayoutContainer.addView(cameraContainer, 0, new FrameLayout.LayoutParams(DimensionHelper.getScreenMinDimension((Activity) mContext), DimensionHelper.getScreenMaxDimension(((Activity) mContext)) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));
            initGalleryFragment();
            openGallery();
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    initCameraFragment();
                }
            });
        } else {
            initCameraFragment();
            rubinoCameraFragment.onResume();
            initGalleryFragment();

            if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.story) {
                // Story runs the full type switch so that the gallery loads and the saved page for
                // this type is restored.
                updateType(currentType);
            }
        }
    }

    /**
     * Touch-down coordinates and drag direction, shared between the DOWN and MOVE cases of the
     * gallery touch listener.
     */
    private float downXValue;
    private float downYValue;
    private boolean isUp;
    private boolean isDown;

    /**
     * Last settled page for each type, saved in updateType and restored when the user comes back
     * to that type.
     */
    private Map<RubinoCameraTypeItem.RubinoCameraTypeEnum, Integer> lastPosition = new HashMap<>();

    /**
     * Stays -1 until a page first settles, so updateType can store -1 for a type that never
     * settled.
     */
    private int selectedPosition = -1;

    /**
     * Reports how far page 0 has scrolled off: (height − bottom of page 0) / height. With a height
     * of 2000, a bottom of 2000 gives 0 and a bottom of 1000 gives 0.5. An empty or unmeasured
     * recycler reports 0, and if page 0 is not laid out the last value stays.
     */
    private void checkMenuProgress() {
        if (delegate == null) {
            return;
        }

        if (mainRecyclerView.getLayoutManager() == null || mainRecyclerView.getLayoutManager().getChildCount() == 0 || mainRecyclerView.getMeasuredHeight() == 0) {
            delegate.setMenuBackgroundProgress(0);
        } else {
            View view = mainRecyclerView.getLayoutManager().findViewByPosition(0);
            if (view != null) {
                delegate.setMenuBackgroundProgress((float) (mainRecyclerView.getMeasuredHeight() - view.getBottom()) / (float) mainRecyclerView.getMeasuredHeight());
            }
        }
    }


    @Override
    public void onFragmentDestroy() {
        // Removes the decor-view listener that createView set, so the window no longer calls back
        // into this fragment.
        if (mContext instanceof Activity) {
            ((Activity) mContext).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }
        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.onFragmentDestroy();
        }
        if (rubinoGalleryFragment != null) {
            rubinoGalleryFragment.onFragmentDestroy();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels before rescheduling, so repeated resumes still leave init2 queued only once, 200
        // ms later.
        if (initRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
            AndroidUtilities.runOnUIThread(initRunnable, 200);
        }

        if (DimensionHelper.isShowstoryNeedFullScreen()) {
            toggleFullscreenSwitch(true);
        }
        lockOrientationPortrait();

        // Back on the gallery page, the outer pager stays disabled so that the gallery list gets
        // the drags.
        if (currentSnapPosition == 1 && containerFrameLayout != null) {
            containerFrameLayout.scrollEnable = false;
        }

        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.onResume();
            // Forces checkPageSelected to restart its timer. On page 0 it then does nothing,
            // because isCameraPause is false; on page 1 it pauses the camera again after 2 s.
            currentSnapPosition = -1;
            isCameraPause = false;
            checkPageSelected();
        }
        checkMenuProgress();
    }

    @Override
    public void onPause() {
        // Stops init2 from running while paused; onResume schedules it again.
        if (initRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
        }

        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.onPause();
            // Marks the camera as paused, so settling on page 0 later resumes it.
            isCameraPause = true;
        }
        if (rubinoGalleryFragment != null) {
            rubinoGalleryFragment.onPause();
        }
        super.onPause();
    }

    /**
     * Supplies two empty frames of the same size as the child views; they only give the pager its
     * scroll range.
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout view = new FrameLayout(mContext);
            view.setLayoutParams(new RecyclerView.LayoutParams(DimensionHelper.getScreenMinDimension(((Activity) mContext)), DimensionHelper.getScreenMaxDimension(((Activity) mContext)) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));

            MyViewHolder holder = new MyViewHolder(view);
            view.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // One camera page and one gallery page.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so the two frames are never recycled into each
            // other.
            return position;
        }
    }

    private RubinoCameraFragment rubinoCameraFragment;
    private RubinoGalleryFragment rubinoGalleryFragment;

    private void openCamera() {
        try {
            // The flag is set first because the layout manager refuses vertical scrolling without
            // it, and the smooth scroll would then not move.
            containerFrameLayout.scrollEnable = true;
            mainRecyclerView.smoothScrollToPosition(0);
        } catch (Exception ignore) {
            MyLog.e("StoryCameraAndGalleryFragment", "open Camera");
        }
    }

    private void openGallery() {
        try {
            // A recording in progress is stopped before the camera page is left.
            if (rubinoCameraFragment != null)
                rubinoCameraFragment.stopCameraRecording();
            mainRecyclerView.smoothScrollToPosition(1);
        } catch (Exception ignore) {
            MyLog.e("StoryCameraAndGalleryFragment", "open Gallery");
        }
    }

    /**
     * Reads the video rotation into the entry's orientation. Any failure, including for images, is
     * ignored and the orientation is left as it was; the retriever is released either way.
     */
    private void nextStep(RGHMediaHelper.PhotoEntry photoEntry) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(photoEntry.path);
            String degrees = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (degrees != null) {
                photoEntry.orientation = Utilities.parseInt(degrees);
            }
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {

            }
        }
        // Reel opens the reel editor. Other types open the story editor, and when a widget is
        // present they also pass its camera position and the inverse of the helper's story ratio.
        if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            presentFragment(new ReelEditFragment(photoEntry));
        } else {
            if (initWidget != null) {
                initWidget.position = rubinoCameraFragment.getInitWidgetPosition();
                presentFragment(new AddStoryFragment(photoEntry.path, photoEntry.isVideo, this.initWidget, 1.0f / DimensionHelper.getStoryHWRatio()));
            } else {
                presentFragment(new AddStoryFragment(photoEntry.path, photoEntry.isVideo));
            }
        }
    }

    @Override

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (rubinoCameraFragment != null)
            rubinoCameraFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        if (rubinoGalleryFragment != null)
            rubinoGalleryFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
    }

    private class CustomLinearLayoutManager extends LinearLayoutManager {
        public CustomLinearLayoutManager(Context context, int linearLayoutOrientation, boolean reverseLayout) {
            super(context, linearLayoutOrientation, reverseLayout);

        }

        @Override
        public boolean canScrollVertically() {
            // Vertical scrolling is allowed only if the camera is not locking it,
            // containerFrameLayout exists and its scroll flag is on, and the pager is not on page
            // 0 in live mode, which keeps live pinned to the camera.
            return super.canScrollVertically() && !(rubinoCameraFragment != null && rubinoCameraFragment.isLockScrollBecauseOfCamera()) && containerFrameLayout != null && containerFrameLayout.scrollEnable && !(currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.live && currentSnapPosition == 0);
        }
    }

    /**
     * Acts only when the settled page differs from currentSnapPosition, so repeated idle events on
     * the same page start no new timer.
     */
    private void checkPageSelected() {
        RecyclerView.LayoutManager manager = mainRecyclerView.getLayoutManager();
        if (manager == null)
            return;
        View snapView = snapHelper.findSnapView(manager);
        if (snapView != null) {
            int position = manager.getPosition(snapView);
            if (currentSnapPosition != position) {
                currentSnapPosition = position;
                selectedPosition = position;
                MyLog.e("StoryCameraAndGalleryFragment", "position " + currentSnapPosition);
                // Resume the camera quickly when back on it, pause it after a longer delay when leaving
                scrollIdleDisposable = Observable.timer(currentSnapPosition == 0 ? 150 : 2_000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                // Reads the page when the timer fires, not when it was started.
                                if (currentSnapPosition == 0) {
                                    if (isCameraPause) {
                                        rubinoCameraFragment.onResumeCamera();
                                        isCameraPause = false;
                                    }
                                } else {
                                    rubinoCameraFragment.onPauseCamera();
                                    isCameraPause = true;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                // Tracked in compositeDisposable together with the other timers of this fragment.
                compositeDisposable.add(scrollIdleDisposable);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (initRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
        }

        if (currentSnapPosition == 1) {
            try {
                containerFrameLayout.scrollEnable = true;
                openCamera();
                return false;
            } catch (Exception ignore) {
                // If scrolling to the camera throws, both children handle back and the base class
                // decides.
                if (rubinoCameraFragment != null) rubinoCameraFragment.onBackPressed();
                if (rubinoGalleryFragment != null) rubinoGalleryFragment.onBackPressed();
            }
            return super.onBackPressed();
        } else if (rubinoCameraFragment != null && !rubinoCameraFragment.onBackPressed()) {
            return false;
        }

        finishFragment();
        return false;
    }

    /**
     * Saves the current page under the old type, then moves to the page for the new type: live
     * goes to the camera, reel goes to the gallery once, and other types return to their saved
     * page. For example, story left on the gallery saves 1, so switching back to story opens the
     * gallery again.
     */
    public void updateType(RubinoCameraTypeItem.RubinoCameraTypeEnum type) {
        lastPosition.put(currentType, selectedPosition);
        if (type == RubinoCameraTypeItem.RubinoCameraTypeEnum.live) {
            openCamera();
        } else if (type == RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            rubinoGalleryFragment.loadGalleryPhotosAlbums(false, true);
            if (firstTime) {
                firstTime = false;
                // While init2 is still pending, only currentType is updated here; init2 sets the
                // child fragments' types and, for reel, opens the gallery itself.
                if (initRunnable != null) {
                    currentType = type;
                    return;
                }
                openGallery();
            }
        } else {
            rubinoGalleryFragment.loadGalleryPhotosAlbums(true, true);

            Integer lastPos = lastPosition.get(type);
            // A type never seen before gives -1, which opens the camera.
            int cur = lastPos == null ? -1 : lastPos;

            if (cur == 1)
                openGallery();
            else
                openCamera();
        }

        // The child fragments receive the new type only after the page change.
        currentType = type;
        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.setInitTypeForCamera(type);
        }
        if (rubinoGalleryFragment != null) {
            rubinoGalleryFragment.setInitTypeForGallery(type);
        }
    }

    /**
     * Receives the menu background progress; while it is null, checkMenuProgress does nothing.
     */
    private RubinoCreateFragment.Delegate delegate;

    public void setDelegate(RubinoCreateFragment.Delegate delegate) {
        this.delegate = delegate;
    }
}
