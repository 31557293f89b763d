/*
 * Shows a camera page above a gallery page and moves between them by paging a two-item
 * RecyclerView whose items are empty, screen-sized frames. The real child-fragment views live in
 * linearLayoutContainer, and each RecyclerView scroll delta is copied onto that container, so the
 * pages move in step. When scrolling settles, checkPageSelected finds the snapped page and, after
 * a delay, resumes or pauses the camera. The child fragments are created in init, but their views
 * are built later by init2, which onResume runs through initRunnable after 200 ms. Picking a
 * gallery item opens a reel-edit or add-story screen, depending on currentType.
 */
package ir.velsavan.iptv.fragment;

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
import ir.jallavan.rubinonew.ui.ReelEditFragment;
import ir.jallavan.rubinonew.ui.RubinoCameraFragment;
import ir.jallavan.rubinonew.ui.RubinoCreateFragment;
import ir.jallavan.rubinonew.ui.RubinoGalleryFragment;
import ir.velsavan.iptv.PresenterFragment;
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

/**
 * Forwards resume, pause, destroy, permission results and back presses to the camera and gallery
 * child fragments, and decides which page should be showing.
 */
public class RubinoCameraAndGalleryFragment extends PresenterFragment {

    private RubinoCameraFragment rubinoCameraFragment;
    private RubinoGalleryFragment rubinoGalleryFragment;

    private RubinoCreateFragment.Delegate delegate;
    /**
     * Records whether the camera was last paused, so that checkPageSelected only calls
     * onResumeCamera when a pause actually happened.
     */
    private boolean isCameraPause;
    /**
     * Selects the name returned by getName, the setup path taken in init2, which screen nextStep
     * opens, and whether the layout manager blocks paging.
     */
    public RubinoCameraTypeItem.RubinoCameraTypeEnum currentType;
    /**
     * When non-null, this is handed to the camera fragment in init, and nextStep copies the
     * camera's widget position into it before opening AddStoryFragment.
     */
    private WidgetStoryObject initWidget;
    /**
     * Holds the pending camera pause or resume timer from checkPageSelected; it is disposed as
     * soon as scrolling starts again, so an outdated page change cannot toggle the camera.
     */
    private DisposableObserver scrollIdleDisposable;
    private SnapHelper snapHelper;
    private StoryCameraGalleryContainerFrameLayout containerFrameLayout;
    LinearLayout linearLayoutContainer;
    /**
     * Marks the first switch to reel in updateType, which opens the camera instead of looking up a
     * remembered page.
     */
    private boolean firstTime = true;
    /**
     * Remembers, per type, the last selected page (0 camera, 1 gallery, -1 none), so switching
     * back to a type restores its page.
     */
    private Map<RubinoCameraTypeItem.RubinoCameraTypeEnum, Integer> lastPosition = new HashMap<>();
    /**
     * Stays -1 until checkPageSelected sees a page snap, then holds 0 or 1.
     */
    private int selectedPosition = -1;
    private final boolean withDefaultAccount;
    /**
     * Deferred call to init2. It is non-null until the child views are built, and it clears itself
     * before calling init2, so it can run init2 at most once.
     */
    private Runnable initRunnable;
    /**
     * Placeholder frame used only for reel, holding slot 0 above the gallery until the camera view
     * replaces it.
     */
    private FrameLayout cameraContainer;

    /**
     * Starts with the given type and with withDefaultAccount false.
     */
    public RubinoCameraAndGalleryFragment(RubinoCameraTypeItem.RubinoCameraTypeEnum currentType) {
        this.currentType = currentType;
        withDefaultAccount=false;
        initFragmentParams();
    }

    /**
     * Defaults to the story type without the default account.
     */
    public RubinoCameraAndGalleryFragment() {
        this(false);
    }
    /**
     * Always starts as story; the flag is passed on to the camera fragment and to
     * AddStoryFragment.
     */
    public RubinoCameraAndGalleryFragment(boolean withDefaultAccount) {
        currentType = RubinoCameraTypeItem.RubinoCameraTypeEnum.story;
        this.withDefaultAccount=withDefaultAccount;
        initFragmentParams();
    }
    @Override
    public String getName() {
        // Story maps to "AddStory"; every other type maps to "AddPost".
        return currentType==RubinoCameraTypeItem.RubinoCameraTypeEnum.story?"AddStory":"AddPost";
    }

    /**
     * Sets inherited display flags: fullscreen only when the helper requires it, plus a forced
     * black theme and a locked orientation.
     */
    private void initFragmentParams() {
        if (DimensionHelper.isShowstoryNeedFullScreen()) {
            isFullScreen = true;
        }
        isForceBlackTheme = true;
        needLockOrientation = true;
        fragmentName = "StoryCameraAndGalleryFragment";
    }


    /**
     * Installs a listener on the activity's decor view. Whenever the fullscreen flag drops out of
     * the visibility bits, fullscreen is restored and portrait is relocked after 150 ms.
     */
    @Override
    public View createView(Context context) {
        Activity activity = (Activity) context;
        activity.getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener
                        (new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Detect when the fullscreen state changes
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    // The decor view is shared by the whole activity, so this acts
                                    // only while this fragment is the top one.
                                    if(ApplicationLoader.applicationActivity
                                            .getLastFragment() instanceof RubinoCameraAndGalleryFragment) {
                                        // The timer is skipped while paused and is kept in
                                        // compositeDisposable with the fragment's other
                                        // subscriptions.
                                        if (compositeDisposable != null && !isPaused)
                                            compositeDisposable.add(Observable.timer(150, TimeUnit
                                                    .MILLISECONDS)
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
                                                    }));
                                    }
                                } else {
                                    // This branch only logs; nothing changes when the fullscreen
                                    // flag is still set.
                                    MyLog.e("StoryCameraAndGalleryFragment",
                                            "onSystemUiVisibilityChange 2");
                                }
                            }
                        });
        return super.createView(context);
    }

    @Override
    protected void findView() {
        super.findView();
        linearLayoutContainer = (LinearLayout) findViewById(R.id.linearLayoutContainer);
        containerFrameLayout = (StoryCameraGalleryContainerFrameLayout) findViewById(R.id.containerFrameLayout);

    }

    @Override
    public int getLayoutId() {
        return R.layout.story_camera_and_gallery_fragment;
    }


    /**
     * Sets up the pager and creates both child fragments without building their views; building
     * waits for initRunnable, which onResume posts.
     */
    @Override
    protected void init() {
        super.init();
        progressBar.setVisibility(View.INVISIBLE);
        if (DimensionHelper.isShowstoryNeedFullScreen()) {
            toggleFullscreenSwitch(true);
        }
        needLockOrientation = true;
        lockOrientationPortrait();
        swipeBackEnabled = false;
        getFragmentView().setBackgroundColor(mContext.getResources().getColor(R.color.black));
        // The custom manager lets vertical paging be blocked by camera, container or type state.
        CustomLinearLayoutManager manager = new CustomLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager = manager;
        mainRecyclerView.setLayoutManager(manager);
        CustomAdapter adapter = new CustomAdapter();
        mainRecyclerView.setAdapter(adapter);

        // Makes every fling end exactly on position 0 (camera) or 1 (gallery), which
        // checkPageSelected relies on.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mainRecyclerView);

        // Both branches build the camera fragment; they differ only in whether the widget is
        // passed.
        if (initWidget != null)
            rubinoCameraFragment = new RubinoCameraFragment(withDefaultAccount,initWidget);
        else
            rubinoCameraFragment = new RubinoCameraFragment(withDefaultAccount,null);

        rubinoGalleryFragment = new RubinoGalleryFragment();

        // Zero padding keeps each item filling the viewport, so RecyclerView offsets match the
        // container's offsets one for one.
        mainRecyclerView.setPadding(0, 0, 0, 0);

        mainRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                checkMenuProgress();
                // State 0 is SCROLL_STATE_IDLE, so page selection runs only once motion has
                // stopped; any other state cancels the pending camera timer.
                if (newState == 0) {
                    checkPageSelected();
                } else {
                    if (scrollIdleDisposable != null)
                        scrollIdleDisposable.dispose();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Copies the RecyclerView's movement onto the real content. For example, scrolling
                // 300 px down moves linearLayoutContainer 300 px, sliding the gallery view up
                // under the camera by the same amount.
                linearLayoutContainer.scrollBy(0,dy);
                super.onScrolled(recyclerView, dx, dy);
                checkMenuProgress();
            }

        });
        containerFrameLayout.setRecyclerView(mainRecyclerView);
        checkMenuProgress();
        // Only created here; onResume posts it with a delay and onPause cancels it.
        initRunnable= new Runnable() {
            @Override
            public void run() {
                initRunnable=null;
                init2();
            }
        };
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup, so any old camera view
     * is detached first, with onRemoveFromParent called before removeView.
     */
    private void initCameraFragment() {
        if (rubinoCameraFragment.fragmentView != null && rubinoCameraFragment.fragmentView.getParent() != null) {
            ViewGroup parent = ((ViewGroup) rubinoCameraFragment.fragmentView.getParent());
            if (parent != null) {
                rubinoCameraFragment.onRemoveFromParent();
                parent.removeView(rubinoCameraFragment.fragmentView);
            }
        }
        rubinoCameraFragment.setInitTypeForCamera(currentType);
        rubinoCameraFragment.setParentLayout(parentLayout);
        rubinoCameraFragment.createView(mContext);
        // Starts with an empty thumbnail path; onGalleryLoaded later replaces it with the first
        // gallery entry, and both versions open the gallery.
        rubinoCameraFragment.setLeftBottomImage("", v -> openGallery());

        // In reel mode this drops the placeholder so the camera view can take index 0.
        if (cameraContainer != null) {
            linearLayoutContainer.removeView(cameraContainer);
            cameraContainer = null;
        }
        // Index 0 puts the camera above the gallery. The size is the screen's shorter side by its
        // longer side minus the helper's status-bar height; for example, 1080×2340 with 0
        // status-bar height gives 1080×2340.
        linearLayoutContainer.addView(rubinoCameraFragment.fragmentView, 0, new FrameLayout.LayoutParams(DimensionHelper.getScreenMinDimension((Activity) mContext), DimensionHelper.getScreenMaxDimension((Activity) mContext) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));

    }

    /**
     * Builds the gallery view the same way as the camera view and wires its callbacks and its
     * touch arbitration with the pager.
     */
    private void initGalleryFragment() {
        if (rubinoGalleryFragment.fragmentView != null && rubinoGalleryFragment.fragmentView.getParent() != null) {
            ViewGroup parent = ((ViewGroup) rubinoGalleryFragment.fragmentView.getParent());
            if (parent != null) {
                rubinoGalleryFragment.onRemoveFromParent();
                parent.removeView(rubinoGalleryFragment.fragmentView);
            }
        }
        rubinoGalleryFragment.setInitTypeForGallery(currentType);
        rubinoGalleryFragment.setParentLayout(parentLayout);
        rubinoGalleryFragment.setLayoutDelegate(new RubinoGalleryFragment.AddPostGridLayoutDelegate() {

            @Override
            public void onItemClicked(RGHMediaHelper.PhotoEntry photoEntry) {
                // Taps are ignored while the pager is moving, so a swipe toward the camera cannot
                // also open an item.
                if (mainRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    if (photoEntry != null) {
                        nextStep(photoEntry);
                    }
                }
            }

            @Override
            public void onCameraClicked() {

                openCamera();

            }

            @Override
            public void onGalleryLoaded(ArrayList<RGHMediaHelper.PhotoEntry> photoEntry) {
                // Only a non-empty list updates the camera thumbnail, using entry 0's path.
                if (rubinoCameraFragment != null && photoEntry.size() > 0) {
                    rubinoCameraFragment.setLeftBottomImage(photoEntry.get(0).path,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openGallery();
                                }
                            });
                }
            }

        });
        rubinoGalleryFragment.createView(mContext);

        // Decides, on each move, whether the gallery's own list or the outer pager should take the
        // vertical drag.
        RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                boolean canIntercept = false;
                int action = e.getAction();
                Log.e("", "StoryCameraAndGalleryFragment1 action= " + e.getAction());
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        MyLog.e("", "StoryCameraAndGalleryFragment1 move");
                        e.getX();
                        float my = e.getY();
                        // If there is no vertical movement since the down event, it returns early
                        // and leaves the direction flags and scroll gate unchanged.
                        if (my==downYValue)
                            return false;
                        isUp = false;
                        isDown = false;
                        // A growing Y means the finger moved down (isDown), which pulls the list
                        // toward its top; a shrinking Y means up (isUp), toward its end.
                        if (downYValue < my) {
                            MyLog.e("StoryCameraAndGalleryFragment", "down");
                            isDown = true;
                        }
                        if (downYValue > my) {
                            MyLog.e("StoryCameraAndGalleryFragment", "up");
                            isUp = true;
                        }

                        MyLog.e("StoryCameraAndGalleryFragment", " canScroll 1" + rubinoGalleryFragment.getCurrentListView().canScrollVertically(1) + " " + isUp);
                        MyLog.e("StoryCameraAndGalleryFragment", " canScroll -1" + rubinoGalleryFragment.getCurrentListView().canScrollVertically(-1) + " " + isDown);

                        // If the inner list can still scroll in the drag direction, ancestors are
                        // told not to intercept and container paging is disabled. For example, at
                        // the grid's top while dragging down, canScrollVertically(-1) is false, so
                        // paging is re-enabled and the drag carries back to the camera.
                        if (rubinoGalleryFragment.getCurrentListView().canScrollVertically(1) && isUp ||
                                rubinoGalleryFragment.getCurrentListView().canScrollVertically(-1) && isDown) {
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                            canIntercept = true;
                        }
                        if (rubinoCameraFragment != null) {
                            containerFrameLayout.setScrollEnable(!canIntercept);
                            MyLog.e("StoryCameraAndGalleryFragment", " isLockScrollBecauseOfCamera "+!canIntercept);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downXValue = e.getX();
                        downYValue = e.getY();
                        // Paging stays off from touch-down until a move proves the list cannot use
                        // the drag.
                        containerFrameLayout.setScrollEnable(false);
                        MyLog.e("", "StoryCameraAndGalleryFragment1 down= " + downYValue);
                        break;
                }

                // Always false, so the gallery list itself keeps receiving the gesture; the
                // listener only adjusts the gates.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv,
                                     @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        };
        rubinoGalleryFragment.getCurrentListView().addOnItemTouchListener(itemTouchListener);

        // Appended after the camera view, so it sits at index 1, matching pager position 1.
        linearLayoutContainer.addView(rubinoGalleryFragment.fragmentView, new FrameLayout.LayoutParams(DimensionHelper.getScreenMinDimension((Activity) mContext), DimensionHelper.getScreenMaxDimension((Activity) mContext) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));

    }

    /**
     * For reel, the placeholder and gallery are added first and the camera is built in a runnable.
     * Other types build the camera, resume it, then build the gallery; story also runs updateType
     * to pick its starting page.
     */
    protected void init2() {
        if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            cameraContainer = new FrameLayout(getContext());
            // The placeholder takes index 0, so the gallery added next lands at index 1 before the
            // camera exists.
            linearLayoutContainer.addView(cameraContainer, 0, new FrameLayout.LayoutParams(DimensionHelper.getScreenMinDimension((Activity) mContext), DimensionHelper.getScreenMaxDimension((Activity) mContext) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));
            initGalleryFragment();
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
            if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.story)
                updateType(currentType);
        }
    }

    /**
     * Sends the delegate how far the camera page has been scrolled away, as (height − bottom of
     * item 0) / height. For example, with height 2000 and bottom 1500, progress is 0.25. If item 0
     * is not laid out, nothing is sent.
     */
    private void checkMenuProgress() {
        if (delegate == null) {
            return;
        }
        // With no layout manager, no children or no measured height, progress is reported as 0.
        if (mainRecyclerView.getLayoutManager() == null || mainRecyclerView.getLayoutManager().getChildCount() == 0 || mainRecyclerView.getMeasuredHeight() == 0) {
            delegate.setMenuBackgroundProgress(0f);
        } else {
            View child = mainRecyclerView.getLayoutManager().findViewByPosition(0);
            if (child != null) {
                int value = mainRecyclerView.getMeasuredHeight() - child.getBottom();
                float progress = (value * 1f) / mainRecyclerView.getMeasuredHeight();
                delegate.setMenuBackgroundProgress(progress);
            }
        }
    }

    /**
     * The decor-view listener refers to this fragment, so it is removed before the child fragments
     * and the base class are destroyed.
     */
    @Override
    public void onFragmentDestroy() {
        if (mContext instanceof Activity && ((Activity) mContext).getWindow() != null)
            ((Activity) mContext).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        if (rubinoCameraFragment!=null)
            rubinoCameraFragment.onFragmentDestroy();
        if (rubinoGalleryFragment!=null)
            rubinoGalleryFragment.onFragmentDestroy();
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (initRunnable!=null){
            // Canceling before reposting keeps at most one copy of initRunnable pending, even
            // across repeated resumes.
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
            AndroidUtilities.runOnUIThread(initRunnable,200);
        }
        if (DimensionHelper.isShowstoryNeedFullScreen()) {
            toggleFullscreenSwitch(true);
        }
        lockOrientationPortrait();
        // While the gallery is showing, container paging starts disabled until a touch decides
        // otherwise.
        if (currentSnapPosition == 1 && containerFrameLayout!=null) {
            containerFrameLayout.scrollEnable = false;
        }
        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.onResume();
            // Setting this to -1 makes checkPageSelected treat the visible page as new, so the
            // camera pause or resume timer runs again after resuming.
            currentSnapPosition = -1;
            isCameraPause = false;
            checkPageSelected();
        }
        checkMenuProgress();
    }

    /**
     * Canceling the pending init means child views are never built while paused; the next onResume
     * posts it again.
     */
    @Override
    public void onPause() {
        if (initRunnable!=null)
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.onPause();
            isCameraPause = true;
        }
        if (rubinoGalleryFragment != null) {
            rubinoGalleryFragment.onPause();
        }
        super.onPause();
    }

    private void openCamera() {
        try {
            // Paging is enabled first so the layout manager permits the scroll back to position 0;
            // exceptions are only logged.
            containerFrameLayout.scrollEnable = true;
            mainRecyclerView.smoothScrollToPosition(0);
        } catch (Exception e) {
            MyLog.e("StoryCameraAndGalleryFragment", "open Camera");
        }
    }

    private void openGallery() {
        try {
            if (rubinoCameraFragment != null) {
                // Any camera recording is stopped before the pager leaves the camera page.
                rubinoCameraFragment.stopCameraRecording();
            }
            mainRecyclerView.smoothScrollToPosition(1);
        } catch (Exception e) {
            MyLog.e("StoryCameraAndGalleryFragment", "open Gallery");
        }
    }

    /**
     * Reads the video rotation so the entry carries its orientation. Any failure leaves
     * orientation unchanged, and the retriever is released in finally even after an error.
     */
    private void nextStep(RGHMediaHelper.PhotoEntry entry) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(entry.path);
            String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // No value means no rotation tag, for example a still image, so orientation is kept.
            if (rotation != null) {
                entry.orientation = Utilities.parseInt(rotation);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                //ignore
            }
        }
        // Reel opens ReelEditFragment. Other types open AddStoryFragment, and with a widget the
        // camera's widget position and the ratio 1 / getStoryHWRatio are passed along.
        if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            presentFragment(new ReelEditFragment(entry));
        } else {
            if (initWidget != null) {
                initWidget.position = rubinoCameraFragment.getInitWidgetPosition();
                presentFragment(new AddStoryFragment(withDefaultAccount,entry.path, entry.isVideo, initWidget, 1f / DimensionHelper.getStoryHWRatio()));
            } else
                presentFragment(new AddStoryFragment(withDefaultAccount,entry.path, entry.isVideo));
        }

    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
        if (rubinoGalleryFragment != null) {
            rubinoGalleryFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    /**
     * Touch state shared between the down and move cases of the gallery touch listener.
     */
    private float downXValue;
    private float downYValue;
    private boolean isDown;
    private boolean isUp;
    /**
     * Last snapped page: 0 camera, 1 gallery, or -1 after onResume to force a re-check.
     */
    private int currentSnapPosition;

    /**
     * Acts only when the snapped page differs from the last one. Landing on 0 resumes a paused
     * camera after 150 ms; landing on 1 pauses it after 2000 ms, so a quick glance at the gallery
     * followed by a swipe back cancels the pause.
     */
    private void checkPageSelected() {
        RecyclerView.LayoutManager layoutManager1 = mainRecyclerView.getLayoutManager();
        if (layoutManager1 == null) {
            return;
        }
        View view = snapHelper.findSnapView(layoutManager1);
        if (view != null) {
            int position = layoutManager1.getPosition(view);
            if (currentSnapPosition != position) {
                currentSnapPosition = position;
                selectedPosition = currentSnapPosition;
                MyLog.e("StoryCameraAndGalleryFragment","position "+currentSnapPosition);
                scrollIdleDisposable = Observable.timer(currentSnapPosition == 0 ? 150 : 2000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Long>() {
                            @Override
                            public void onNext(@NonNull Long aLong) {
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
                            public void onError(@NonNull Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                // Added to compositeDisposable as well, so the timer is tracked with the
                // fragment's other subscriptions even after a new page replaces the field.
                compositeDisposable.add(scrollIdleDisposable);
            }
        }
    }

    /**
     * On the gallery page, back scrolls to the camera and the screen stays. On the camera page, a
     * false result from the camera fragment returns without finishing; only a true result (or no
     * camera) finishes the screen.
     */
    @Override
    public boolean onBackPressed() {
        if (initRunnable!=null)
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
        if (currentSnapPosition == 1) {
            try {
                containerFrameLayout.scrollEnable = true;
                openCamera();
                return false;
            } catch (Exception e) {
                if (rubinoCameraFragment != null) {
                    rubinoCameraFragment.onBackPressed();
                }
                if (rubinoGalleryFragment != null) {
                    rubinoGalleryFragment.onBackPressed();
                }
                return super.onBackPressed();
            }
        } else {
            if (rubinoCameraFragment != null && !rubinoCameraFragment.onBackPressed()) {
                return false;
            }
            finishFragment();
            return false;
        }
    }


    @Override
    public boolean needExtraStatusSpace() {
        return true;
    }

    /**
     * Vertical paging needs all of the following: the base allows it, the camera is not locking
     * scroll, the container's scroll gate is open, and live is not on page 0. For example, live on
     * the camera page cannot be swiped to the gallery.
     */
    private class CustomLinearLayoutManager extends LinearLayoutManager {
        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollVertically() {
            if (!super.canScrollVertically())
                return false;
            if (((rubinoCameraFragment == null || !rubinoCameraFragment.isLockScrollBecauseOfCamera())) && containerFrameLayout != null && containerFrameLayout.scrollEnable
                    &&
                    (currentType != RubinoCameraTypeItem.RubinoCameraTypeEnum.live || currentSnapPosition != 0)
            ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Saves the current page under the old type, switches type, then picks a page for the new
     * type. The first argument to loadGalleryPhotosAlbums is true in both branches, since
     * justVideos returns false.
     */
    public void updateType(RubinoCameraTypeItem.RubinoCameraTypeEnum currentType) {
        lastPosition.put(this.currentType, selectedPosition);
        this.currentType = currentType;
        if(currentType== RubinoCameraTypeItem.RubinoCameraTypeEnum.live){
            openCamera();
        }else if (currentType == RubinoCameraTypeItem.RubinoCameraTypeEnum.reel) {
            rubinoGalleryFragment.loadGalleryPhotosAlbums(!justVideos(), true);

            if (firstTime) {
                firstTime = false;
                // While the deferred init is still pending, the method returns before the child
                // fragments receive the new type.
                if (initRunnable!=null)
                    return;
                openCamera();
            } else {
                Integer lastPosNullable = lastPosition.get(currentType);
                // A remembered 1 reopens the gallery; 0, -1 or no entry opens the camera.
                int initPos = lastPosNullable == null ? -1 : lastPosNullable;
                if (initPos == 1)
                    openGallery();
                else
                    openCamera();
            }
        } else {
            rubinoGalleryFragment.loadGalleryPhotosAlbums(true, true);
            Integer lastPosNullable = lastPosition.get(currentType);
            int initPos = lastPosNullable == null ? -1 : lastPosNullable;
            if (initPos == 1)
                openGallery();
            else
                openCamera();
        }

        // Both children get the new type, so later view rebuilds in initCameraFragment and
        // initGalleryFragment start from it.
        if (rubinoCameraFragment != null) {
            rubinoCameraFragment.setInitTypeForCamera(currentType);
        }
        if (rubinoGalleryFragment != null) {
            rubinoGalleryFragment.setInitTypeForGallery(currentType);
        }
    }

    private boolean justVideos() {
        return false;
    }


    public void setDelegate(RubinoCreateFragment.Delegate delegate) {
        this.delegate = delegate;
    }

    public class MyViewHolder extends AbstractPresenter.AbstractViewHolder<TitleObject> {
        public MyViewHolder(View view) {
            super(view);

        }
    }

    /**
     * Supplies exactly two empty frames, each the same size as a content page; the visible content
     * is scrolled separately in linearLayoutContainer.
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Using the position as view type means the two pages never share a recycled holder.
            return position;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new FrameLayout(mContext);
            // Same size as the views added to linearLayoutContainer, so one pager page scrolls
            // exactly one content page.
            view.setLayoutParams(new RecyclerView.LayoutParams(DimensionHelper.getScreenMinDimension((Activity) mContext), DimensionHelper.getScreenMaxDimension((Activity) mContext) - DimensionHelper.getScreenStatusBarHeightIfNoCutoutAndNoNeedFullScreen()));
            MyViewHolder viewHolder = new MyViewHolder(view);
            view.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }


        @Override
        public int getItemCount() {
            return 2;
        }


    }


}
