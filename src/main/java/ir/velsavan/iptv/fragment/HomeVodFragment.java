/*
 * Shows a video-on-demand screen as a vertical list: an optional banner header row, then one row
 * per list object returned by a listing request. Network results from VodController land in the
 * banners and listObjects lists, and each change goes through updateRows, which recomputes the row
 * ranges the adapter uses for view types and positions. On the home screen with a top view, a menu
 * row is laid over the list; it expands through a height animation and opens link targets, search,
 * wish list, downloads and voice search. Cells attached to the window are kept in activeRows so
 * impression tracking can be paused and resumed with the fragment. The compositeDisposable created
 * in onFragmentCreate is shared by every request and by the cells, and is disposed when the
 * fragment is destroyed.
 */
package ir.velsavan.iptv.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import syviRel.utilites.MyLog;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import ir.jallavan.vod.VodController;
import ir.jallavan.vod.domain.model.LinkItem;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.ListingObject;
import ir.jallavan.vod.domain.model.VodCastEntity;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.input.GetPropertyTypesInput;
import ir.jallavan.vod.domain.model.output.GetCustomMenuItemsOutput;
import ir.jallavan.vod.domain.model.output.GetListItemsOutput;
import ir.jallavan.vod.domain.model.output.GetListingOutput;
import ir.jallavan.vod.domain.model.output.GetPropertyTypesOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.activity.downloads.DownloadsListViewActivity;
import ir.jallavan.vod.ui.activity.home.VodBannerCell;
import ir.jallavan.vod.ui.activity.wishList.VodWishListViewActivity;
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.components.VodListObjectCell;
import ir.velsavan.iptv.components.VodMenuItemsRowView;
import ir.velsavan.iptv.helper.FlavorHelper;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

/**
 * Callers set isHome, hasTopView and hasSearch before createView runs, because that method reads
 * them once to decide the layout and which requests to start.
 */
public class HomeVodFragment extends BaseFragment {

    /**
     * Non-null only while a menu open or close animation runs; openMenu refuses new requests until
     * the listener clears it.
     */
    private ValueAnimator openMenuAnimation;
    private ListAdapter adapter;
    RecyclerListView recyclerListView;
    /**
     * Row bookkeeping rebuilt by updateRows: -1 means the section is absent, and listObjectEndRow
     * is exclusive.
     */
    private int rowCount = 0;
    private boolean isLoading;
    private final ArrayList<ListObject> listObjects = new ArrayList<>();
    private final ArrayList<VodMediaEntity> banners = new ArrayList<>();
    private int headerRow = -1;
    private int listObjectStartRow = -1;
    private int listObjectEndRow = -1;
    private CompositeDisposable compositeDisposable;
    /**
     * Supplies the listing id for getListingArray and the action bar title when the screen is not
     * home.
     */
    private final ListingObject listingObject;
    /**
     * Height of the menu row; openMenu passes it through AndroidUtilities.dp, so it is treated as
     * density-independent pixels.
     */
    public final int topHeight = 48;
    public boolean isHome;
    private String bannerStartId;
    private boolean bannerHasContinue;
    /**
     * Shared by every VodListObjectCell so views in the inner horizontal lists can be reused
     * across rows.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Stays 0 until the first listing arrives, so a resume before then passes the age check in
     * onResume; the isLoading guard in getListingArray then drops the repeated listing call.
     */
    private long lastUpdatedTime;
    public boolean hasTopView = true;
    public boolean hasSearch;
    /**
     * Holds the list cells currently attached to the window, added and removed by the adapter's
     * attach and detach callbacks, so onResume and onPause reach exactly the visible rows.
     */
    private final Set<VodListObjectCell> activeRows = new HashSet<>();
    /**
     * Gets the click and list events raised inside each row cell and forwards them to
     * MainClickHandler or VodController, passing this fragment where navigation needs it.
     */
    private final VodListObjectCell.ListObjectDelegate listObjectDelegate = new VodListObjectCell.ListObjectDelegate() {
        @Override
        public void onMovieCellClicked(VodMediaEntity item) {
            MainClickHandler.onMediaDeatilClick(HomeVodFragment.this, item);
        }

        @Override
        public void onContinueWatchingMediaClick(VodMediaEntity vodMedia) {
            MainClickHandler.openPlayerByMedia(vodMedia, GetPlayInfoInput.TypeEnum.Main);
        }

        @Override
        public void onCastCellClicked(VodCastEntity item) {
            MainClickHandler.onCastClick(HomeVodFragment.this, item);
        }

        @Override
        public void onLinkCellClicked(LinkItem linkItem) {
            MainClickHandler.onLinkItemClicked(HomeVodFragment.this, linkItem);
        }

        @Override
        public void onChannelCellClicked(VodMediaEntity item) {
            MainClickHandler.openPlayerByMedia(item, GetPlayInfoInput.TypeEnum.Main);
        }

        @Override
        public void onShowAllClicked(ListObject listObject) {
            MainClickHandler.onVodListClick(HomeVodFragment.this, listObject);
        }

        @Override
        public void onRemoveEmptyListObject(ListObject listObject) {
            // Posted to the UI thread because listObjects and the adapter are touched there; the
            // index check makes a second report for an object already removed do nothing.
            AndroidUtilities.runOnUIThread(() -> {
                int indexOf = listObjects.indexOf(listObject);
                if (indexOf >= 0) {
                    listObjects.remove(indexOf);
                    updateRows();
                }
            });

        }

        @Override
        public void onMovieImpression(ArrayList<VodMediaEntity> medias) {
            // Medias are only queued here; onPause sends the queued impressions.
            VodController.getInstance(currentAccount).addImpressions(medias);
        }

    };
    private VodMenuItemsRowView vodMenuItemsRowView;

    public HomeVodFragment(ListingObject listingObject) {
        this.listingObject = listingObject;
    }

    /**
     * Disposes any composite left from an earlier create before making a new one, so old
     * subscriptions cannot deliver into this instance. createView and every request need this
     * object, so this method must run first.
     */
    @Override
    public boolean onFragmentCreate() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        compositeDisposable = new CompositeDisposable();

        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        // Watches touches before children get them: a down event outside the menu row's bounds
        // closes the menu. The comparisons are strict, so a touch exactly on an edge counts as
        // outside. Returning the super result leaves the touch for the children to handle.
        final FrameLayout view = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (vodMenuItemsRowView != null && isHome) {
                        if (!(ev.getX() > vodMenuItemsRowView.getLeft() && ev.getX() < vodMenuItemsRowView.getRight()) ||
                                !(ev.getY() > vodMenuItemsRowView.getTop() && ev.getY() < vodMenuItemsRowView.getBottom())) {
                            vodMenuItemsRowView.closeMenu();
                        }
                    }
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        fragmentView = view;
        view.setBackgroundColor(Color.parseColor("#101010"));

        // Pushed screens get a back arrow and the listing title; id -1 is the back button, which
        // finishes the fragment.
        if (!isHome) {
            actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
            actionBar.setTitle(listingObject != null && listingObject.getTitle() != null ? listingObject.getTitle() : "");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });
            actionBar.setBackgroundColor(Color.parseColor("#101010"));
            actionBar.setTitleColor(Color.parseColor("#f1f1f1"));
            actionBar.setItemsColor(Color.WHITE, false);
            actionBar.setTextIranYekan();
        }


        recyclerListView = new RecyclerListView(context) {
            @Override
            protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                // ignore focus requests from children so the list doesn't scroll on its own
                return false;
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerListView.setLayoutManager(layoutManager);

        // adapter
        adapter = new ListAdapter();
        recyclerListView.setAdapter(adapter);
        // A 16dp bottom padding with clipToPadding off lets the last row scroll clear of the
        // bottom edge while rows still draw in the padding area.
        recyclerListView.setPadding(0, 0, 0, AndroidUtilities.dp(16));
        recyclerListView.setClipToPadding(false);

        // When the menu row is shown, the list is pushed down by topHeight so its first row starts
        // below the collapsed menu.
        view.addView(recyclerListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, (isHome && hasTopView) ? topHeight : 0, 0, 0));

        if (isHome && hasTopView) {
            vodMenuItemsRowView = new VodMenuItemsRowView(getContext());
            vodMenuItemsRowView.setBackgroundColor(Color.parseColor("#00000000"));

            // Added after the list, so the FrameLayout draws it on top, and its expanded height
            // covers the list rather than moving it.
            view.addView(vodMenuItemsRowView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, topHeight));
            // Runs only after the view exists, since the menu items response is handed to
            // vodMenuItemsRowView.setData.
            updateTopView();

            vodMenuItemsRowView.setOnSelectListener(new VodMenuItemsRowView.OnSelectListener() {
                @Override
                public void onItemSelected(LinkItem item) {
                    MainClickHandler.onLinkItemClicked(HomeVodFragment.this, item);
                    vodMenuItemsRowView.closeMenu();

                }

                @Override
                public void onSearchSelected() {
                    // Search is only opened when hasSearch is set; otherwise the tap leaves the
                    // menu as it is.
                    if (hasSearch) {
                        presentFragment(new VodSearchFragment(null));
                        vodMenuItemsRowView.closeMenu();
                    }

                }

                @Override
                public void onWishListSelected() {
                    presentFragment(new VodWishListViewActivity());
                    vodMenuItemsRowView.closeMenu();

                }

                @Override
                public void onMiceClick() {
                    startSpeechToText();

                }

                @Override
                public boolean onMenuClicked(boolean toOpen) {
                    return openMenu(toOpen);
                }

                @Override
                public void onDownloadsListSelected() {
                    presentFragment(new DownloadsListViewActivity());
                    vodMenuItemsRowView.closeMenu();

                }
            });
            callGetFilters();

        }
        // Starts the requests and then lays out rows from data already held, so a recreated view
        // shows the previous lists at once instead of an empty screen.
        loadItemsFromServer();
        updateRows();

        return view;
    }

    /**
     * Animates the menu row height between the collapsed height and the collapsed height plus the
     * menu list height. For example, at a density of 2, dp(48) is 96 px, and with a list height of
     * 300 opening runs 96 to 396 px over 400 ms. Returns false, starting nothing, while an
     * animation is already running, and true once one has started.
     */
    private boolean openMenu(boolean toOpen) {
        if (openMenuAnimation != null) {
            return false;
        }
        final int fromScreen;
        final int toScreen;
        if (toOpen) {
            fromScreen = AndroidUtilities.dp(topHeight);
            toScreen = AndroidUtilities.dp(topHeight) + vodMenuItemsRowView.getListHeight();
        } else {
            fromScreen = AndroidUtilities.dp(topHeight) + vodMenuItemsRowView.getListHeight();
            toScreen = AndroidUtilities.dp(topHeight);
        }
        openMenuAnimation = ValueAnimator.ofInt(fromScreen, toScreen);
        openMenuAnimation.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            setMenuHeight(height);
        });
        // Both end and cancel snap to the target height and clear the animator, so a cancelled
        // animation never leaves the row half-open or blocks the next call.
        openMenuAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setMenuHeight(toScreen);
                openMenuAnimation = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setMenuHeight(toScreen);
                openMenuAnimation = null;
            }
        });
        openMenuAnimation.setDuration(400);
        openMenuAnimation.start();
        return true;

    }

    /**
     * Writes the height straight into the layout params each frame. It also switches the row
     * background from the transparent color set in createView to opaque black.
     */
    private void setMenuHeight(int height) {
        ViewGroup.LayoutParams layoutParams = vodMenuItemsRowView.getLayoutParams();
        layoutParams.height = height;
        vodMenuItemsRowView.setLayoutParams(layoutParams);
        vodMenuItemsRowView.setBackgroundColor(Color.parseColor("#000000"));

    }

    /**
     * Banners are requested only on the home screen and not in the kids flavor; the listing is
     * always requested.
     */
    private void loadItemsFromServer() {
        getListingArray();
        if (isHome && !FlavorHelper.isKids()) {
            getBannerData();
        }
    }

    /**
     * Returns early only when the screen is not home and has a top view; a response with no data
     * or no link items leaves the menu's current items in place.
     */
    private void updateTopView() {
        if (!isHome && hasTopView) {
            return;
        }
        compositeDisposable.add(VodController.getInstance(currentAccount).getMenuItems()
                .subscribeWith(new DisposableObserver<MessangerOutput<GetCustomMenuItemsOutput>>() {
                    @Override
                    public void onNext(@NonNull MessangerOutput<GetCustomMenuItemsOutput> getListingOutputMessangerOutput) {
                        if (getListingOutputMessangerOutput.data != null && getListingOutputMessangerOutput.data.getLinkItems() != null) {
                            vodMenuItemsRowView.setData(getListingOutputMessangerOutput.data.getLinkItems());
                        }

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }


                    @Override
                    public void onComplete() {

                    }
                }));

    }

    /**
     * Subscribes through the shared composite so the request is disposed with the fragment; its
     * result and errors reach empty handlers.
     */
    private void callGetFilters() {
        compositeDisposable.add(ApiRequestMessangerRx.getInstance(currentAccount)
                .getPropertyTypes(new GetPropertyTypesInput())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetPropertyTypesOutput>>() {
                    @Override
                    public void onNext(@NonNull MessangerOutput<GetPropertyTypesOutput> getPropertyTypesOutputMessangerOutput) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * The isLoading flag keeps a second listing request from starting while one is pending; both
     * onNext and onError reset it.
     */
    private void getListingArray() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        DisposableObserver<GetListingOutput> disposableObserver = VodController.getInstance(currentAccount).getListing(listingObject.getListing_id())
                .subscribeWith(new DisposableObserver<GetListingOutput>() {
                    @Override
                    public void onNext(@NonNull GetListingOutput output) {
                        // Each successful response replaces the lists and clears the controller's
                        // cached list items. An error keeps the old lists and only redraws.
                        listObjects.clear();
                        VodController.getInstance(currentAccount).clearListItems();
                        isLoading = false;
                        lastUpdatedTime = System.currentTimeMillis();
                        if (output.getLists() != null) {
                            listObjects.addAll(output.getLists());
                        }
                        updateRows();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        isLoading = false;
                        updateRows();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        compositeDisposable.add(disposableObserver);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Disposing the shared composite stops pending callbacks from touching this fragment's
        // lists and views after it is gone.
        compositeDisposable.dispose();
    }

    /**
     * Lays out the rows as banner header first, then one row per list object. For example, with
     * banners loaded and 3 list objects, headerRow is 0, listObjectStartRow 1, listObjectEndRow 4
     * and rowCount 4. Without banners the list objects start at row 0. Every data change calls
     * this so the ranges and the adapter stay in step.
     */
    private void updateRows() {
        rowCount = 0;
        headerRow = -1;
        listObjectStartRow = -1;
        listObjectEndRow = -1;
        if (!banners.isEmpty()) {
            headerRow = rowCount++;
        }
        if (!listObjects.isEmpty()) {
            listObjectStartRow = rowCount;
            rowCount += listObjects.size();
            listObjectEndRow = rowCount;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    private void getBannerData() {
        if (!isHome) {
            return;
        }
        // Builds a banner media list object locally to ask VodController for the banner items,
        // with no page continuation.
        ListObject listObject = new ListObject("banner", "", "", ListObject.ListObjectType.Media, 0, 0, false, ListObject.ShowTypeEnum.List, false, null);
        bannerStartId = null;
        final String requestStartId = bannerStartId;
        compositeDisposable.add(VodController.getInstance(currentAccount).getListItems(listObject, requestStartId, false)
                .subscribeWith(new DisposableObserver<GetListItemsOutput>() {
                    // Each call asks for the first page (a null start id), so the banners are
                    // replaced. The next start id and continue flag are stored for the following
                    // page.
                    @Override
                    public void onNext(@NonNull GetListItemsOutput item) {
                        if (requestStartId == null) {
                            banners.clear();
                        }
                        if (item.getMedias() != null)
                            banners.addAll(item.getMedias());
                        bannerStartId = item.getNextStartId();
                        bannerHasContinue = item.getHasContinue();
                        updateRows();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationLoader.applicationActivity.applyTheme(false);
        // Reloads a home screen whose data is older than 60 * 1000 = 60,000 ms (one minute) in
        // debug builds, or 1000 * 60 * 20 = 1,200,000 ms (twenty minutes) otherwise.
        if (isHome && (System.currentTimeMillis() - lastUpdatedTime) > (MyLog.isDebugAble ? 60 * 1000 : 1000 * 60 * 20)) {
            loadItemsFromServer();
        }
        // Rows that stayed attached while the fragment was paused are not re-attached on return,
        // so tracking has to be resumed here.
        for (VodListObjectCell item : activeRows) {
            item.resumeImpressionTracking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (VodListObjectCell item : activeRows) {
            item.pauseImpressionTracking(true);
        }
        // Sends the impressions queued by onMovieImpression once tracking is paused for every
        // visible row.
        VodController.getInstance(currentAccount).sendImpressions();
    }

    /**
     * Rebinds every row after a configuration change so the cells redraw their content.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Any exception, such as a NullPointerException when called before createView, is ignored,
     * which turns the call into a no-op.
     */
    public void scrollToTop() {
        try {
            ((LinearLayoutManager) recyclerListView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true. Otherwise it collects
     * only the permissions not yet granted and returns true when none are missing. When request is
     * set it asks the activity for the missing ones, using 222 as the request code, but still
     * returns false, so the caller must try again after the user grants them.
     */
    public boolean checkPermissions(String[] permissions, boolean request) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        Activity activity = ApplicationLoader.applicationActivity;
        if (activity == null) {
            return false;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                arrayList.add(p);
            }
        }
        if (arrayList.size() == 0) {
            return true;
        }
        if (request) {
            activity.requestPermissions(arrayList.toArray(new String[arrayList.size()]), 222);
        }
        return false;
    }

    private void startSpeechToText() {
        // A first tap without microphone permission only triggers the permission prompt; the user
        // has to tap the mic again after granting it.
        if (!checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, true)) {
            return;

        }

        // Asks the platform speech recognizer for free-form input in the fa-IR language tag, with
        // a prompt shown to the user.
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "fa-IR");
        speechIntent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, "fa-IR");
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "دنبال چه هستید؟");
        try {
            // Request code 666 links the recognizer's answer to onActivityResultFragment; a device
            // with no recognizer activity throws ActivityNotFoundException and gets a short toast
            // instead.
            startActivityForResult(speechIntent, 666);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(ApplicationLoader.applicationActivity,
                    "متاسفانه این قابلیت در دستگاه شما پشتیبانی نمی شود",
                    Toast.LENGTH_SHORT);
            t.show();
        }

    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the speech request is used. The first transcription becomes
        // the search query, and if hasSearch is false the result is dropped.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text1 = text.get(0);
            if (hasSearch) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        presentFragment(new VodSearchFragment(text1));
                        if (vodMenuItemsRowView != null) {
                            vodMenuItemsRowView.closeMenu();
                        }
                    }
                });
            }
        }

    }

    @Override
    public boolean needExtraStatusSpace() {
        return isHome && hasTopView;
    }

    @Override
    public boolean isLightStatusBar() {
        return false;
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Maps row positions to cells using the ranges from updateRows: view type 2 is the banner
     * header and view type 1 is a list object row.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = null;
            if (viewType == 1) {
                // Each row cell gets the shared composite, the shared view pool and the fragment's
                // delegate, so its own requests end with the fragment and its events come back
                // here.
                VodListObjectCell vodListObjectCell = new VodListObjectCell(getContext(), false, true, false, compositeDisposable, currentAccount, recycledViewPool, listObjectDelegate);
                view = vodListObjectCell;
            } else if (viewType == 2) {
                VodBannerCell vodBannerCell = new VodBannerCell(getContext());
                vodBannerCell.setSelectedListener(new VodBannerCell.SelectedListener() {
                    @Override
                    public void onMovieCellClicked(VodMediaEntity item) {
                        MainClickHandler.onMediaDeatilClick(HomeVodFragment.this, item);
                    }
                });
                view = vodBannerCell;
            }
            if (view != null) {
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 2) {
                ((VodBannerCell) holder.itemView).setData(banners);
            } else if (holder.getItemViewType() == 1) {
                // Subtracting listObjectStartRow turns the adapter position into a list index;
                // with a banner header, position 1 is listObjects index 0.
                ListObject listObject = listObjects.get(position - listObjectStartRow);
                VodListObjectCell vodListObjectCell = ((VodListObjectCell) holder.itemView);
                vodListObjectCell.setListObject(listObject);

                LinearLayoutManager layoutManager = (LinearLayoutManager) vodListObjectCell.getRecyclerListView().getLayoutManager();
                // The inner list's scroll state saved when the row was detached is restored here,
                // so a reused cell reopens where the user left that row.
                Parcelable state = listObject.getState();

                if (state != null && layoutManager != null) {
                    layoutManager.onRestoreInstanceState(state);
                }

            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Rows as a whole are never selectable; clicks are handled inside the cells through
            // their delegates.
            return false;
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            int type = holder.getItemViewType();
            // Only list object rows take part in impression tracking; the banner row is not added
            // to activeRows.
            if (type == 1) {
                View view = holder.itemView;
                if (view instanceof VodListObjectCell) {
                    VodListObjectCell cell = (VodListObjectCell) view;
                    activeRows.add(cell);
                    cell.resumeImpressionTracking();
                }

            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            int type = holder.getItemViewType();
            if (type == 1) {
                View view = holder.itemView;
                if (view instanceof VodListObjectCell) {
                    VodListObjectCell cell = (VodListObjectCell) view;
                    // Saves the inner horizontal list's scroll state into its ListObject before
                    // the cell is reused, for onBindViewHolder to restore later.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) cell.getRecyclerListView().getLayoutManager();
                    if (layoutManager != null) {
                        Parcelable state = layoutManager.onSaveInstanceState();
                        ((VodListObjectCell) holder.itemView).getListObject().setState(state);
                    }
                    cell.pauseImpressionTracking(false);
                    activeRows.remove(cell);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every position below rowCount falls in the header or in the list object range; -1 is
            // only reached outside them.
            if (position == headerRow) {
                return 2;
            }
            if (position >= listObjectStartRow && position < listObjectEndRow) {
                return 1;
            }
            return -1;
        }
    }

}
