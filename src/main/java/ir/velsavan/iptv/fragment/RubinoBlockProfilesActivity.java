/*
 * Shows a paged list of profiles fetched as followers of the given profile, each cell in
 * block/unblock button mode, with a search row that swaps in a second list of searched profiles.
 * Both ListAdapter instances read the same row-index fields, which updateRows rebuilds from
 * scratch and updateRowsOnLoadData extends after each later page. The searching flag picks which
 * list, adapter, cursor and end flag apply. Paging is driven by binding: when the loading row or
 * the row at loadMorePosition is bound, getFollowers or searchText fetches the next page using the
 * stored next-start cursor. Results are de-duplicated by profile id through the map paired with
 * each list, and a failed load can replace the whole list with a single retry row.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.FollowingTypeEnum;
import ir.jallavan.rubinonew.model.api.GetProfileFollowersOutput;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.fragment.rubino.NewProfileOrHashtagCell;
import ir.velsavan.iptv.fragment.rubino.RecyclerListViewEdited;
import ir.velsavan.iptv.fragment.rubino.RubinoEmptyView;
import ir.velsavan.iptv.fragment.rubino.RubinoLoadingCell;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileButtonMode;
import ir.velsavan.iptv.fragment.rubino.RubinoRetryView;
import ir.velsavan.iptv.fragment.rubino.RubinoSearchLoadingOrEmptyCell;
import ir.velsavan.iptv.fragment.rubino.RubinoSearchView;
import ir.velsavan.iptv.model.FragmentType;

import java.util.ArrayList;
import java.util.HashMap;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BackDrawable;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;

/**
 * Implements the notification delegate so that visible profile cells can redraw their buttons when
 * rubinoRelationStatusChanged fires.
 */
public class RubinoBlockProfilesActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Each index below is the adapter position of that row, or -1 when the row is absent; rowCount
     * is the total that getItemCount reports.
     */
    private int rowCount;
    private int searchRow;
    private int arrayStartRow;
    private int emptyViewRow;
    private int emptySearchViewRow;
    /**
     * arrayEndRow is exclusive: profile rows occupy arrayStartRow up to arrayEndRow - 1.
     */
    private int arrayEndRow;
    private int loadingRow;
    private int retryRow;

    /**
     * Adapter position whose binding starts the next page request; it is set to list size minus 5
     * (never below 0), and to -1 while the retry row is shown.
     */
    private int loadMorePosition;
    /**
     * When true, updateRows lays out only the retry row, hiding the search row and all profiles.
     */
    public boolean needToRetry;
    private int searchItemState;

    private String lastSearchedText;
    private String searchingText;

    /**
     * Two adapters over the same row fields; switchToCurrentSelectedMode attaches the one that
     * matches the searching flag.
     */
    private ListAdapter adapterFollower;
    private ListAdapter adapterSearchFollower;


    private RecyclerListViewEdited listView;
    private RubinoEmptyView emptyView;
    private LinearLayout progressView;
    private RadialProgressView progressBar;

    private RubinoProfileObject profileObject;


    /**
     * Each list is paired with a map keyed by profile id; addProfile and addSearchProfile keep the
     * two in step and use the map to skip duplicates.
     */
    private ArrayList<RubinoProfileObject> profiles = new ArrayList<>();
    private ArrayList<RubinoProfileObject> profilesSearch = new ArrayList<>();


    private HashMap<String, RubinoProfileObject> profilesMap = new HashMap<String, RubinoProfileObject>();
    private HashMap<String, RubinoProfileObject> profilesMapSearch = new HashMap<String, RubinoProfileObject>();


    /**
     * Once an end flag is set, the row layout drops the loading row and binding no longer starts
     * page requests for that list.
     */
    private boolean loading;
    private boolean endReached;
    private boolean searching;
    private boolean endReachedSearch;
    private boolean loadingSearch;


    /**
     * Next-start cursors from the last received page; null requests the first page.
     */
    private String max_id = null;
    private String max_id_search = null;


    /**
     * Subscription for the current follower page; its subscriber disposes itself once a page or an
     * error arrives.
     */
    private DisposableObserver requestObservable;
    private RubinoSearchView searchView;

    /**
     * Id of the outstanding search request, or -1 when none; searchProfile cancels it before
     * sending another.
     */
    private int requestId=-1;

    /**
     * Keeps the profile whose followers are listed: its id is the request key, and
     * isMyCurrentProfile picks the empty-state text.
     */
    public RubinoBlockProfilesActivity(RubinoProfileObject profileObject) {
        super();
        fragmentType = FragmentType.Rubino;
        this.profileObject = profileObject;
        fragmentName = "RubinoBlockProfilesActivity";

        isSmallActionBar = true;
        needLockOrientation = true;
    }


    /**
     * Extends the layout after a later page, notifying only the affected rows instead of
     * rebuilding everything. It falls back to updateRows when there are no profile rows yet.
     * Example: search row at 0, 20 profiles and loading row 21 give rowCount 22. A 20-item page
     * makes size 40 and rowCount 1 + 40 + 1 = 42, so row 21 is reported changed (it now holds a
     * profile) and rows 22 to 41 are inserted.
     */
    void updateRowsOnLoadData(boolean needNotifyAdapter) {

        ArrayList tempArray = searching ? profilesSearch : profiles;
        int size = tempArray.size();

        if (arrayStartRow < 0 || size == 0) {
            updateRows(needNotifyAdapter);
            return;
        }

        int oldCount = rowCount;
        int loadingOldRow = loadingRow;
        loadMorePosition = Math.max(0,size-5);

        rowCount = arrayStartRow + size;
        arrayEndRow = rowCount;
        // The loading row stays after the profiles until the active end flag is set.
        if (searching && !endReachedSearch || !searching && !endReached) {
            rowCount++;
            loadingRow = arrayEndRow;
        } else {
            loadingRow = -1;
        }


        if (needNotifyAdapter) {
            ListAdapter adapter = searching ? adapterSearchFollower : adapterFollower;
            if (adapter != null) {
                // If the last page ended paging without adding profiles, only the old loading row
                // is gone. For example, size 20 gives rowCount 21 against 22, so one row is
                // removed at the old loading position.
                if (rowCount < oldCount) {
                    adapter.notifyItemRangeRemoved(loadingOldRow, oldCount - rowCount);
                } else {
                    // The old loading position now holds a profile, or still the loading row, so
                    // it is rebound before the new rows are inserted.
                    adapter.notifyItemChanged(loadingOldRow);
                    if (rowCount - oldCount>0)
                        adapter.notifyItemRangeInserted(oldCount, rowCount - oldCount);
                }
            }
        }

    }


    /**
     * Rebuilds every row index from the active list and flags, then notifies the whole data set.
     * The order is: search row, profiles, then either the loading row or, when paging has ended
     * with nothing loaded, an empty row. Example: not searching, no profiles and endReached false
     * give only loadingRow 0 and rowCount 1. Binding that row starts the first follower request.
     */
    void updateRows(boolean needNotifyAdapter) {
        searchRow = -1;
        rowCount = 0;
        arrayStartRow = -1;
        emptyViewRow = -1;
        emptySearchViewRow = -1;
        arrayEndRow = -1;
        loadingRow = -1;
        retryRow = -1;


        ArrayList tempArray = searching ? profilesSearch : profiles;
        int size = tempArray.size();
        loadMorePosition = Math.max(0,size-5);

        // The retry row replaces all other rows, and loadMorePosition -1 keeps binding from
        // starting loads.
        if (needToRetry) {
            retryRow = rowCount++;
            loadMorePosition = -1;
        } else {

            // The search row is hidden for an empty follower list but kept while searching, so the
            // query can still be edited or cleared.
            if (size > 0 || searching) {
                searchRow = rowCount++;
            }

            if (size > 0) {
                arrayStartRow = rowCount;
                arrayEndRow = rowCount + size;
                rowCount += size;
            }

            // An empty row appears only after paging has ended with nothing loaded; search mode
            // uses its own empty cell type.
            if (searching && !endReachedSearch || !searching && !endReached) {
                loadingRow = rowCount++;
            } else {
                if (size == 0) {
                    if (searching) {
                        emptySearchViewRow = rowCount++;
                    } else {
                        emptyViewRow = rowCount++;
                    }
                }
            }
        }

        if (needNotifyAdapter) {
            ListAdapter adapter = searching ? adapterSearchFollower : adapterFollower;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Appends a follower, or puts it first when isTop is set, unless one with the same id is
     * already held. Returns whether it was added.
     */
    public boolean addProfile(RubinoProfileObject profile, boolean isTop) {
        if (profilesMap.get(profile.getId()) != null) {
            return false;
        }
        if (isTop) {
            profiles.add(0, profile);
        } else {
            profiles.add(profile);
        }
        profilesMap.put(profile.getId(), profile);
        return true;
    }

    /**
     * Same as addProfile, but for the search list and its map.
     */
    public boolean addSearchProfile(RubinoProfileObject profile, boolean isTop) {
        if (profilesMapSearch.get(profile.getId()) != null) {
            return false;
        }
        if (isTop) {
            profilesSearch.add(0, profile);
        } else {
            profilesSearch.add(profile);
        }
        profilesMapSearch.put(profile.getId(), profile);
        return true;
    }


    /**
     * Subscribes to relation status changes, paired with the removal in onFragmentDestroy, and
     * resets the follower cursor so that the first fetch starts from the beginning.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoRelationStatusChanged);

        max_id = null;

        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoRelationStatusChanged);

    }

    /**
     * Builds the list with item animations, predictive animations and prefetching off, and adds a
     * full-screen progress overlay over it. It creates both adapters and lays out the initial rows
     * through switchToCurrentSelectedMode; the loading row in that layout starts the first
     * follower request when bound.
     */
    @Override
    public View createView(final Context context) {

        actionBar.setBackButtonDrawable(new BackDrawable(false));
        ((FrameLayout.LayoutParams) actionBar.backButtonImageView.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;

        actionBar.setTitle(LocaleController.getString(R.string.rubinoBlockProfiles));
        actionBar.getTitleTextView().setPadding(0,0,0,0);
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Menu id -1 is the back button, which closes the fragment.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        searchItemState = 0;

        adapterFollower = new ListAdapter(context);
        adapterSearchFollower = new ListAdapter(context);

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

        listView = new RecyclerListViewEdited(context);
        layoutManager.setItemPrefetchEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setClipToPadding(false);
        listView.setClipChildren(false);
        listView.setSectionsType(2);

        listView.setLayoutManager(layoutManager);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));



        // The list's own empty view has blank texts; the messages come from the empty rows inside
        // the adapters.
        emptyView=new RubinoEmptyView(context,Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        emptyView.setData(R.drawable.rubino_empty_state_follow, "", "");
        listView.setEmptyView(emptyView);

        progressView = new LinearLayout(context);
        progressView.setGravity(Gravity.CENTER);
        progressView.setOrientation(LinearLayout.VERTICAL);
        progressView.setVisibility(View.GONE);
        progressView.setBackgroundColor(context.getResources().getColor(R.color.grey_100));
        frameLayout.addView(progressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        progressBar = new RadialProgressView(context);
        progressBar.setProgressColor(0xff212121);
        progressView.addView(progressBar, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        // Paging flags are reset before the first layout so that a loading row is laid out.
        loading = false;
        progressView.setVisibility(View.INVISIBLE);

        endReached = false;


        switchToCurrentSelectedMode();

        return fragmentView;
    }

    /**
     * Rebinds both adapters; their notifyDataSetChanged override also restores the empty view and
     * hides the progress overlay. The adapters stay null until createView runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapterFollower != null) {
            adapterFollower.notifyDataSetChanged();
        }
        if (adapterSearchFollower != null) {
            adapterSearchFollower.notifyDataSetChanged();
        }

    }

    /**
     * Maps adapter positions to row types through the fragment's shared row fields, so each
     * instance shows the layout of the active list. View types are 0 profile, 1 loading (also the
     * default), 4 empty, 5 retry, 6 search and 7 search empty.
     */
    class ListAdapter extends RecyclerListViewEdited.SelectionAdapter {

        Context mContext;

        public ListAdapter(Context context) {
            mContext = context;

        }


        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    view = new NewProfileOrHashtagCell(mContext, true, false, RubinoProfileButtonMode.BLOCK_UNBLOCK);
                    view.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    break;
                default:
                    view = new RubinoLoadingCell(mContext, false);
                    break;
                case 4:
                    view = new RubinoEmptyView(mContext,Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                    view.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
                    break;
                case 5:
                    RubinoRetryView retryView=new RubinoRetryView(mContext);
                    retryView.setData(R.drawable.rubino_loadmore_icon_refresh);
                    view =retryView;

                    // Tapping retry clears the flag and rebuilds the rows; the restored loading
                    // row then starts the request again when it is bound.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            needToRetry=false;
                            updateRows(true);
                        }
                    });
                    view.setBackgroundColor(0xffffffff);
                    view.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(80)));
                    LinearLayout.LayoutParams retryImageLayoutParam=(LinearLayout.LayoutParams)retryView.imageView.getLayoutParams();
                    retryImageLayoutParam.topMargin=AndroidUtilities.dp(4);

                    break;
                case 6:
                    // One search view is shared by both adapters. When a holder is created for it
                    // again, for instance after an adapter swap, it is first detached from its
                    // previous parent, since a view can have only one parent.
                    if (searchView==null) {
                        searchView = new RubinoSearchView(mContext, compositeDisposable, RubinoSearchView.type_in_profile_list,500, new RubinoSearchView.SearchListener() {
                            @Override
                            public void search(String searchText) {
                                // A new text drops a retry row left by a failed search.
                                needToRetry = false;
                                // Empty text leaves search mode and shows the follower list again.
                                if (searchText.isEmpty()) {

                                    searching=false;

                                    if (adapterFollower == null) {
                                        return;
                                    }

                                    switchToCurrentSelectedMode();

                                } else {

                                    if (adapterFollower==null) {
                                        return;
                                    }

                                    // Non-empty text resets the search list, map and cursor, sends
                                    // a refresh search and attaches the search adapter.
                                    searching=true;
                                    searchingText = searchText;

                                    endReachedSearch = false;
                                    max_id_search = null;
                                    profilesMapSearch.clear();
                                    profilesSearch.clear();

                                    ListAdapter.this.searchText(searchText,true);

                                    switchToCurrentSelectedMode();

                                }



                            }
                        });


                        searchView.setLayoutParams(LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 16, 0, 16, 0));
                    }
                    else {
                        if (searchView.getParent()!=null) {
                            ViewGroup viewParent=(ViewGroup) searchView.getParent();
                            viewParent.removeView(searchView);
                        }
                    }

                    view=searchView;


                    break;
                case 7:
                    RubinoSearchLoadingOrEmptyCell rubinoSearchLoadingOrEmptyCell = new RubinoSearchLoadingOrEmptyCell(mContext,true);
                    view = rubinoSearchLoadingOrEmptyCell;
                    view.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    rubinoSearchLoadingOrEmptyCell.setText(LocaleController.getString(R.string.rubinoNoUsersFround));
                    break;


            }
            return new RecyclerListViewEdited.Holder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0: {
                    NewProfileOrHashtagCell profileCell=(NewProfileOrHashtagCell) holder.itemView;
                    if (position >= arrayStartRow && position < arrayEndRow) {
                        ArrayList<RubinoProfileObject> items = searching ? profilesSearch : profiles;
                        // The size check keeps get() in range if the row fields and the active
                        // list disagree.
                        if (position-arrayStartRow<items.size() && position-arrayStartRow>=0) {

                            RubinoProfileObject temp = items.get(position - arrayStartRow);
                            profileCell.setProfile(temp, 0,false);
                        }
                    }
                    break;
                }
                case 4: {
                    RubinoEmptyView emptyView=(RubinoEmptyView) holder.itemView;
                    // The user's own profile gets a title and an info text; any other profile gets
                    // only a title.
                    if (profileObject.isMyCurrentProfile())
                        emptyView.setData(R.drawable.rubino_empty_state_follow, LocaleController.getString(R.string.rubinoMyFollowerEmpty), LocaleController.getString(R.string.rubinoMyFollowerEmptyInfo));
                    else
                        emptyView.setData(R.drawable.rubino_empty_state_follow, LocaleController.getString(R.string.rubinoFollowerEmpty), "");
                    break;
                }
            }
            // Load the next page when the list nears its end
            if ((searching && !endReachedSearch || !searching && !endReached) &&
                    (position == loadMorePosition || position == loadingRow)) {
                // Example: 20 followers with the search row at 0 give loadMorePosition 15, which
                // is profile index 14. The next page is requested while a few profiles are still
                // below it.
                if (searching) {
                    searchText(searchingText,false);
                } else {
                    getFollowers(false);
                }
            }
        }

        /**
         * Checks rows in a fixed order, the profile range first. Absent rows are -1, which no
         * bound position equals, and any unmatched position falls back to the profile type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= arrayStartRow && position < arrayEndRow) {
                return 0;
            } else if (position == loadingRow) {
                return 1;
            } else if (position == emptyViewRow) {
                return 4;
            }
            else if (position == emptySearchViewRow) {
                return 7;
            }
            else if (position == retryRow) {
                return 5;
            }
            else if (position == searchRow) {
                return 6;
            }

            return 0;
        }

        /**
         * Each full refresh also puts the empty view back on the list and hides the progress
         * overlay.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            listView.setEmptyView(emptyView);
            progressView.setVisibility(View.GONE);

        }

        /**
         * Reports only the retry row as enabled.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return holder.itemView instanceof RubinoRetryView;
        }

        /**
         * Records the query and marks a search as loading before sending, so repeated binds of the
         * paging rows do not stack page requests.
         */
        public void searchText(final String query,boolean refresh) {


            // A page request returns without a request while a search is still loading. A refresh
            // always sends.
            if (!refresh && loadingSearch)
                return;

            lastSearchedText=query;

            loadingSearch = true;

            searchProfile(refresh,query);


        }

    }

    /**
     * Sends one search page: a refresh starts with a null cursor, otherwise max_id_search
     * continues from the previous page. Any outstanding search request is cancelled through its id
     * first, and the new id is kept for the next call.
     */
    private void searchProfile(final boolean isRefresh,String text){
        loadingSearch = true;
        if (requestId>=0){
            getRubinoCore().cancelRequest(requestId);
            requestId=-1;
        }

        requestId=getRubinoCore().searchProfiles(text, isRefresh ? null : max_id_search, 0, compositeDisposable, new LoadListener<SearchProfileOutput>() {
            @Override
            public void onError(Exception exception) {
                // Server errors stop paging. Other errors show the retry row.
                loadingSearch = false;
                if (exception instanceof ApiServerException){
                    endReachedSearch = true;
                    lastSearchedText=null;
                    updateRows(true);
                } else {
                    needToRetry = true;
                    updateRows(true);
                }

            }

            @Override
            public void onDidLoad(SearchProfileOutput output) {
                loadingSearch = false;

                // A null output leaves the rows as they are, with only loadingSearch cleared.
                if (output != null) {

                    int profileOutputSize = output.getProfiles() != null ? output.getProfiles().size() : 0;


                    // On refresh the first page replaces any earlier results.
                    if (isRefresh) {
                        profilesSearch.clear();
                        profilesMapSearch.clear();
                    }


                    if (profileOutputSize > 0) {
                        for (RubinoProfileObject profile : output.getProfiles()) {
                            addSearchProfile(profile, false);

                        }

                    }

                    max_id_search = output.getNext_start_id();
                    // Paging ends only when has_continue is explicitly false; a null value keeps
                    // the loading row.
                    endReachedSearch = Boolean.FALSE.equals(output.getHas_continue());

                    // loadingSearch was cleared above, so this branch runs on every non-null
                    // result.
                    if (!loadingSearch) {
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (listView != null && listView.getEmptyView() == null) {
                            listView.setEmptyView(emptyView);
                        }
                    }


                    // A refresh rebuilds all rows; later pages use the incremental update.
                    if (isRefresh)
                        updateRows(true);
                    else
                        updateRowsOnLoadData(true);
                }

            }


        });
    }

    /**
     * Attaches the adapter that matches the searching flag, only when it differs from the current
     * one, then rebuilds the rows with notification. It also closes the action bar search field
     * when searchItemState is 2 and the field is visible.
     */
    private void switchToCurrentSelectedMode() {



        RecyclerListViewEdited.SelectionAdapter listAdapter = (RecyclerListViewEdited.SelectionAdapter) listView.getAdapter();

        if (listView != null) {
            //set new adapter
            if (searching) {
                if (adapterSearchFollower != null && listAdapter != adapterSearchFollower)
                    listView.setAdapter(adapterSearchFollower);
            } else {
                if (listAdapter != adapterFollower)
                    listView.setAdapter(adapterFollower);
            }
            updateRows(true);

        }
        if (searchItemState == 2 && actionBar.isSearchFieldVisible()) {

            actionBar.closeSearchField();
            searchItemState = 0;

        }

    }



    /**
     * Requests one page of followers of profileObject, from the start on refresh or from max_id
     * otherwise, after disposing any previous subscription that is still live. doOnNext merges the
     * page into profiles, and the subscriber then updates the rows: fully on refresh,
     * incrementally otherwise.
     */
    void getFollowers(final boolean isRefresh) {
        if (requestObservable != null && !requestObservable.isDisposed()) {
            requestObservable.dispose();
        }
        loading = true;

        Observable observable = getRubinoCore().getProfileFollowersObservable(null, profileObject.getId(), isRefresh ? null : max_id, null, FollowingTypeEnum.Follower);

        if (observable != null) {
            if (requestObservable != null) {
                if (!requestObservable.isDisposed()) {
                    return;
                }
            }
            // doOnNext runs on the main thread and changes profiles, max_id and endReached there.
            // Rows and views are updated only after the switch to the main thread.
            requestObservable = (DisposableObserver) observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<GetProfileFollowersOutput>() {
                        @Override
                        public void accept(GetProfileFollowersOutput getProfileFollowers) throws Exception {
                            if (getProfileFollowers != null) {

                                loading = false;

                                if (isRefresh) {
                                    profiles.clear();
                                    profilesMap.clear();
                                }

                                int profileOutputSize = getProfileFollowers.getProfiles() != null ? getProfileFollowers.getProfiles().size() : 0;
                                if (profileOutputSize > 0) {
                                    for (RubinoProfileObject profile : getProfileFollowers.getProfiles()) {
                                        addProfile(profile, false);
                                    }
                                }

                                max_id = getProfileFollowers.getNext_start_id();

                                // As with search, only an explicit false continuation flag ends
                                // paging.
                                endReached = Boolean.FALSE.equals(getProfileFollowers.getHas_continue());
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<GetProfileFollowersOutput>() {
                        @Override
                        public void onNext(GetProfileFollowersOutput next) {
                            // Disposes itself after the first emission, so each subscription
                            // handles a single response.
                            dispose();
                            if (next != null) {

                                if (!loading) {
                                    if (progressView != null) {
                                        progressView.setVisibility(View.GONE);
                                    }
                                    if (listView != null && listView.getEmptyView() == null) {
                                        listView.setEmptyView(emptyView);
                                    }
                                }


                                if (isRefresh)
                                    updateRows(true);
                                else
                                    updateRowsOnLoadData(true);
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            dispose();
                            // A failure shows the retry row only when nothing has loaded yet; with
                            // profiles present the list stays as it is, and the loading row can
                            // start another attempt when it is bound again.
                            if (profiles.isEmpty()) {
                                needToRetry = true;
                                updateRows(true);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            // Added to the fragment's compositeDisposable, which is also passed to the search
            // requests.
            compositeDisposable.add(requestObservable);


        }
    }


    /**
     * args[0] is the changed profile id. Only attached cells showing that profile are refreshed;
     * off-screen rows get their profile set again when bound.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoRelationStatusChanged) {
            int count = listView.getChildCount();
            String profileId = (String) args[0];
            for (int a = 0; a < count; a++) {
                View child = listView.getChildAt(a);
                if (child instanceof NewProfileOrHashtagCell) {
                    NewProfileOrHashtagCell newProfileOrHashtagCell = (NewProfileOrHashtagCell) child;
                    if (newProfileOrHashtagCell.currentProfile != null) {
                        if (newProfileOrHashtagCell.currentProfile.getId().equals(profileId)) {
                            newProfileOrHashtagCell.setButtons();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the action bar's enabled state back to BaseFragment's back handling.
     */
    @Override
    public boolean onBackPressed() {
        return actionBar.isEnabled();
    }


}
