/*
 * Shows the user's bookmarked posts as a vertical list in which each row is a grid cell holding
 * three posts, and loads them page by page. updateRows turns the current state (posts, loading,
 * endReached) into row indices, and ListAdapter uses those indices to pick a view type for each
 * position. loadData fetches the page that starts at nextStartId, appends it and recomputes the
 * rows. A further page is requested when scrolling nears the end or when the load-more row is
 * bound. The bookmark-changed notification is observed between onFragmentCreate and
 * onFragmentDestroy, and it resets the paging state and reloads from the first page.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.PostPositionObject;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.jallavan.rubinonew.ui.RubinoPostGridLoadingView;
import ir.velsavan.iptv.fragment.rubino.NewPostInGridCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import ir.velsavan.iptv.fragment.rubino.RecyclerListViewEdited;
import ir.velsavan.iptv.fragment.rubino.RubinoEmptyView;
import ir.velsavan.iptv.fragment.rubino.RubinoLoadingCell;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelsFragment;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import java.util.ArrayList;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BackDrawable;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

public class RubinoBookmarkedPostsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Total rows reported by the adapter. Each row index field below is -1 when that row is
     * absent.
     */
    private int rowCount;
    private int flickerRow;
    private int loadMoreRow;
    private int emptyViewRow;
    private int arrayStartRow;
    private int arrayEndRow;
    private RecyclerListViewEdited listView;
    private ListAdapter bookmarkedPostsAdapter;
    /**
     * Posts gathered across all pages, appended in response order; the list is cleared only when
     * the bookmark-changed notification arrives.
     */
    private ArrayList<RubinoNewPostObject> posts = new ArrayList<>();

    /**
     * Paging cursor taken from the last response; null requests the first page.
     */
    private String nextStartId = null;
    /**
     * Stops the scroll listener and the load-more binding from starting overlapping requests;
     * while no posts exist it also selects the loading placeholder over the empty view.
     */
    private boolean loading = false;
    /**
     * Becomes true only when the response's hasContinue is Boolean.FALSE; a null hasContinue
     * leaves paging open.
     */
    private boolean endReached = false;
    /**
     * Current page subscription, disposed before a new one starts.
     */
    private DisposableObserver requestObservable;


    public RubinoBookmarkedPostsActivity() {
        fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoBookmarkedPostsActivity";
        isSmallActionBar = true;
        needLockOrientation = true;
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoBookmarkPostChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoBookmarkPostChanged);
        super.onFragmentDestroy();
    }


    /**
     * Rebuilds the row layout from scratch. For example, 7 posts with endReached false give grid
     * rows 0 to 2 (arrayStartRow 0, arrayEndRow 3, exclusive), loadMoreRow 3 and rowCount 4. With
     * no posts there is a single row: the placeholder while loading, otherwise the empty view.
     */
    void updateRows() {
        arrayStartRow = -1;
        emptyViewRow = -1;
        arrayEndRow = -1;
        flickerRow = -1;
        loadMoreRow = -1;
        rowCount = 0;
        int size = posts.size();
        if (size > 0) {
            arrayStartRow = rowCount;
            // Float division makes a partial last row count: 7 / 3f rounds up to 3, while integer
            // division would give 2 and drop the seventh post.
            rowCount += (int) Math.ceil(size / 3f);
            arrayEndRow = rowCount;
            if (!endReached) {
                loadMoreRow = rowCount++;
            }
        } else if (loading) {
            flickerRow = rowCount++;
        } else {
            emptyViewRow = rowCount++;
        }

        // The adapter is null until createView runs, so an early call only updates the indices.
        if (bookmarkedPostsAdapter != null) {
            bookmarkedPostsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        ((FrameLayout.LayoutParams) actionBar.backButtonImageView.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
        actionBar.setTitle(LocaleController.getString(R.string.rubinoBookmark));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(final int id) {
                // Only id -1 is handled, and it closes this screen.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        bookmarkedPostsAdapter = new ListAdapter(context);
        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        // Predictive item animations are turned off, matching the null item animator below, since
        // rows are rebuilt through notifyDataSetChanged rather than per-item changes.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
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
        listView.setAdapter(bookmarkedPostsAdapter);
        frameLayout.addView(listView, LayoutHelper.createFrame(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Despite its name, this holds the last visible position. A load starts once it is
                // within the final two rows: with rowCount 4, position 2 already meets 2 >= 4 - 2.
                int firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = bookmarkedPostsAdapter.getItemCount();
                if (!loading && !endReached && firstVisibleItem >= totalItemCount - 2) {
                    loadData();
                }
            }
        });

        // loading is set before the first updateRows so the placeholder row shows instead of the
        // empty view while the first page is fetched.
        loading = true;
        updateRows();
        loadData();
        return fragmentView;
    }

    /**
     * Starts a request for the page at nextStartId and cancels any request still in flight. The
     * handlers below clear loading, merge the page into posts and refresh the rows.
     */
    void loadData() {
        if (requestObservable != null && !requestObservable.isDisposed()) {
            requestObservable.dispose();
        }
        loading = true;
        Observable<RubinoPostList> observable = getRubinoCore().getBookmarkedPostsObservable(nextStartId, null);
        if (observable != null) {
            // Results are delivered on the main thread because the handlers change posts and
            // notify the adapter.
            requestObservable = (DisposableObserver) observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<RubinoPostList>() {
                        @Override
                        public void onNext(RubinoPostList response) {
                            loading = false;
                            // The observer disposes itself after the first response, so each
                            // request handles a single page and onComplete has nothing to do.
                            dispose();
                            if (response != null) {
                                // Only a non-empty list is appended, but the cursor and end flag
                                // are still updated even when the page is empty.
                                if (response.getPosts() != null ? response.getPosts().size() > 0: false) {
                                    posts.addAll(response.getPosts());
                                }
                                nextStartId = response.getNextStartId();
                                endReached = Boolean.FALSE.equals(response.getHasContinue());
                                updateRows();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            loading = false;
                            dispose();
                            // The rows are recomputed only when nothing has loaded, which turns
                            // the placeholder into the empty view. With posts present the
                            // load-more row stays, and because loading is false again, scrolling
                            // or rebinding can retry.
                            if (posts.isEmpty()) {
                                updateRows();
                            }

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            // The subscription is also added to the fragment's compositeDisposable.
            compositeDisposable.add(requestObservable);
        }

    }

    /**
     * Any bookmark change discards the loaded pages and fetches again from the first page. The
     * notification arguments are ignored.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoBookmarkPostChanged) {
            posts.clear();
            loading = true;
            endReached = false;
            nextStartId = null;
            updateRows();
            loadData();
        }
    }

    /**
     * View types: 0 is the grid loading placeholder, 1 the load-more cell, 2 a three-post grid row
     * and 3 the empty view.
     */
    class ListAdapter extends RecyclerListViewEdited.SelectionAdapter {

        Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }


        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // No row is selectable as a whole. Taps reach the posts through the grid cell's
            // delegate instead.
            return false;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 1: {
                    RubinoLoadingCell rubinoLoadingCell = new RubinoLoadingCell(mContext, false);
                    view = rubinoLoadingCell;
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                }
                case 2: {
                    NewPostInGridCell newPostInGridCell = new NewPostInGridCell(mContext);
                    view = newPostInGridCell;
                    newPostInGridCell.pageType = NewPostInGridCell.type_search;
                    newPostInGridCell.setDelegate(new NewPostInGridCell.SharedPhotoVideoCellDelegate() {
                        @Override
                        public void didClickItem(NewPostInGridCell cell, int index, RubinoNewPostObject message, int a) {
                            // Reels, and single-file posts whose first file is a video, open in
                            // ReelsFragment. Every other post opens in the post list at the tapped
                            // position.
                            if (message.isReels() || (!message.isMulti() && message.isVideoFirstFile())) {
                                ReelsFragment reelsFragment = new ReelsFragment(message, null, RelatedLocationEnum.SuggestedPost);
                                ApplicationLoader.applicationActivity.presentFragment(reelsFragment);
                            } else {
                                PostPositionObject postPositionObject = new PostPositionObject(index, a);
                                NewRubinoPostListActivity fragment;
                                fragment = new NewRubinoPostListActivity(message, postPositionObject, RelatedLocationEnum.SuggestedPost, false);
                                ApplicationLoader.applicationActivity.presentFragment(fragment);
                            }
                        }

                        @Override
                        public boolean didLongPressedItem(NewPostInGridCell cell, RubinoNewPostObject message, int index, int a) {
                            return NewPostInGridCell.SharedPhotoVideoCellDelegate.super.didLongPressedItem(cell, message, index, a);
                        }

                        @Override
                        public void onDetached(NewPostInGridCell.PhotoVideoView imageView, RubinoNewPostObject info, long uid) {
                            // When a post's image view detaches, its post id and profile id are
                            // passed to viewFeedPosts.
                            getRubinoCore().viewFeedPosts(null, new PostIDObject(info.getPost().getId(), info.getProfileIDFromPost()), false);
                        }

                    });
                    newPostInGridCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                }
                case 3: {
                    RubinoEmptyView emptyView = new RubinoEmptyView(mContext, Gravity.CENTER);
                    view = emptyView;
                    emptyView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                    break;
                }
                case 0:
                // Also catches the -1 that getItemViewType returns for unmatched positions, so a
                // view is always created.
                default: {
                    RubinoPostGridLoadingView loadingPostsCell = new RubinoPostGridLoadingView(mContext);
                    view = loadingPostsCell;
                    loadingPostsCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                    break;
                }
            }

            return new RecyclerListViewEdited.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int positionInt) {
            switch (holder.getItemViewType()) {
                case 0: {
                    RubinoPostGridLoadingView loadingPostsCell = (RubinoPostGridLoadingView) holder.itemView;
                    loadingPostsCell.setColumnCount(3);
                    break;
                }
                case 1: {
                    // Binding the load-more row requests the next page if nothing is pending. This
                    // works alongside the scroll listener, and the loading check keeps the two
                    // from both firing.
                    if (!loading && !endReached) {
                        loadData();
                    }
                    break;
                }
                case 2: {
                    // i is the grid row's index among grid rows, and its three slots map to posts
                    // i*3 to i*3+2. With 7 posts, row 2 covers 6, 7 and 8: slot 0 shows post 6,
                    // and slots 1 and 2 are set to null so a recycled cell does not keep old
                    // posts.
                    int i = positionInt - arrayStartRow;
                    NewPostInGridCell cell = (NewPostInGridCell) holder.itemView;
                    cell.setItemsCount(3);
                    cell.setHeightRatio(16f / 9f);
                    cell.setIsFirst(i == 0);
                    for (int a = 0; a < 3; a++) {
                        int p0 = i * 3 + a;
                        if (p0 < posts.size()) {
                            cell.setItem(a, p0, posts.get(p0), false, false);
                        } else {
                            cell.setItem(a, p0, null);
                        }
                    }
                    break;
                }
                case 3: {
                    RubinoEmptyView emptyView = (RubinoEmptyView) holder.itemView;
                    emptyView.setData(R.drawable.new_rubino_save_stroke, LocaleController.getString(R.string.rubinoNoBookmark),
                            LocaleController.getString(R.string.rubinoNoBookmarkInfo));

                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // arrayEndRow is exclusive. With no posts both bounds are -1, so no position falls in
            // the grid range.
            if (position >= arrayStartRow && position < arrayEndRow) {
                return 2;
            }
            if (position == flickerRow) {
                return 0;
            }
            if (position == loadMoreRow) {
                return 1;
            }
            if (position == emptyViewRow) {
                return 3;
            }
            return -1;
        }
    }

}
