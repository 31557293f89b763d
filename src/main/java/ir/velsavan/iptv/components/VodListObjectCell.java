/*
 * Shows one list of VOD content (movies, channels, cast members or links) as a horizontal
 * right-to-left row or a right-to-left grid, with an optional header holding a title and a "see
 * all" text. setListObject resets state, picks the layout manager and spacing, and starts a paged
 * fetch through VodController. Each page is appended to listItems, advances the startId cursor and
 * hasContinue, and ListAdapter.updateRows rebuilds the row indexes that map adapter positions to
 * items plus a trailing loading placeholder. Scrolling near the end fetches the next page. Clicks,
 * see-all taps, empty lists and movie impressions (at least 70% visible for 2 seconds, checked on
 * scroll, attach and a 250 ms timer) go to the ListObjectDelegate.
 */
package ir.velsavan.iptv.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import ir.jallavan.vod.VodController;
import ir.jallavan.vod.domain.model.LinkItem;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.VodCastEntity;
import ir.jallavan.vod.domain.model.output.GetListItemsOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.helper.DimensionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.NewFlickerLoadingView;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ShapeObject;
import org.melriria.ui.Components.ViewHelper;

/**
 * Vertical LinearLayout holding the header FrameLayout (only when hasTitle) followed by the
 * RecyclerListView.
 */
public class VodListObjectCell extends LinearLayout {
    private RecyclerListView recyclerListView;
    private ListAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * The active manager, pointing at either linearLayoutManager or gridLayoutManager; the scroll
     * listener reads positions from it and the loading row compares it with gridLayoutManager.
     */
    private LinearLayoutManager layoutManager;
    private GridItemDecoration itemDecoration;
    private ListObject listObject;
    private String listObjectId;
    private ArrayList<Object> listItems = new ArrayList<>();
    /**
     * Starts true so the first fetch is allowed and a loading row appears before any data arrives;
     * each response then overwrites it with the server's getHasContinue.
     */
    private boolean hasContinue = true;
    /**
     * Blocks overlapping requests; cleared in onNext, in onError and by setListObject.
     */
    private boolean isLoading;
    /**
     * Paging cursor: null means the first page, which also makes onNext clear listItems before
     * appending.
     */
    private String startId;
    private int currentAccount;
    /**
     * Holds only the latest request, which is disposed before a new one starts so a stale page
     * cannot land in the list.
     */
    DisposableObserver<GetListItemsOutput> observer;
    private ListObjectDelegate listObjectDelegate = null;
    private CompositeDisposable compositeDisposable;
    private TextView title = null;
    private TextView showAllText = null;
    /**
     * When false, grid cells neither fetch on scroll nor show a loading row; linear rows do both
     * regardless.
     */
    private boolean needLoadMore;
    /**
     * Start is inclusive and end exclusive, with -1 meaning absent; for example 5 items with more
     * pages in linear mode give start 0, end 5, loadingRow 5 and rowCount 6.
     */
    private int listObjectStartRow = -1;
    private int listObjectEndRow = -1;
    private int loadingRow = -1;
    private int rowCount = 0;

    /**
     * Gap between grid columns; half of it also pads each edge of the list in grid mode.
     */
    private int paddingInGrid = AndroidUtilities.dp(8);

    private boolean forceGrid;

    // Impression tracking
    private final Runnable impressionChecker = new Runnable() {
        @Override
        public void run() {
            checkImpressions();
            recyclerListView.postDelayed(this, 250);
        }
    };
    private boolean tracking = false;
    private final Rect visibleRect = new Rect();
    /**
     * Media id to the time in milliseconds it was first seen at 70% or more; an entry is removed
     * when the cell drops below that, attaches or detaches.
     */
    private final HashMap<String, Long> visibleSince = new HashMap<>();
    /**
     * Ids already reported, so each media is reported at most once per tracking session; cleared
     * on pause.
     */
    private final HashSet<String> sentImpressions = new HashSet<>();
    /**
     * Entities that passed the threshold in the current check and wait to be handed to the
     * delegate.
     */
    private final ArrayList<VodMediaEntity> pendingBatch = new ArrayList<>();

    public VodListObjectCell(Context context, boolean forceGrid, boolean hasTitle, boolean needLoadMore, CompositeDisposable compositeDisposable,
                             int currentAccount, RecyclerView.RecycledViewPool viewPool, ListObjectDelegate listObjectDelegate) {
        super(context);
        this.currentAccount = currentAccount;
        this.listObjectDelegate = listObjectDelegate;

        setOrientation(VERTICAL);
        this.forceGrid = forceGrid;
        this.needLoadMore = needLoadMore;

        // Right gravity lines the header and list up on the right, matching the right-to-left
        // layout.
        setGravity(Gravity.RIGHT);

        recyclerListView = new RecyclerListView(context);
        adapter = new ListAdapter();
        recyclerListView.setAdapter(adapter);
        // Keeps this inner list out of nested scrolling with an enclosing scrolling parent.
        recyclerListView.setNestedScrollingEnabled(false);
        recyclerListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same condition that decides whether updateRows adds a loading row, so lists
                // without one never paginate here.
                if (needLoadMore || !isGridCell()) {
                    if (recyclerView.getAdapter() != null && layoutManager != null) {
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        // Math.abs keeps the count positive even if the two positions come back
                        // reversed.
                        int visibleItemCount = Math.abs(lastVisibleItemPosition - firstVisibleItemPosition) + 1;
                        int totalItems = recyclerView.getAdapter().getItemCount();
                        if (!isLoading && visibleItemCount > 0) {
                            // Fetches ahead when the last visible position is within three of the
                            // end; for example with 19 items plus the loading row (20 total),
                            // position 17 or later triggers the next page.
                            if (lastVisibleItemPosition >= totalItems - 3 && hasContinue) {
                                getListItems(false);
                            }
                        }
                        // Scrolling moves cells in and out of view, so visibility is rechecked
                        // right away instead of waiting for the timer.
                        checkImpressions();
                    }
                }
            }
        });
        recyclerListView.setOnItemClickListener((view, position) -> {
            // Position indexes listItems directly, which works because listObjectStartRow is 0
            // whenever items exist; the loading row sits at listItems.size() and is rejected here.
            if (position < 0 || position >= listItems.size()) {
                return;
            }
            if (listObjectDelegate == null) {
                return;
            }
            Object item = listItems.get(position);
            if (view instanceof VodMovieCell) {
                if (item instanceof VodMediaEntity) {
                    VodMediaEntity vodMediaEntity = (VodMediaEntity) item;
                    // Counts as continue-watching only when both a positive saved position and a
                    // positive duration exist; otherwise it falls through to a plain movie click.
                    if (vodMediaEntity.getPlayStatus() != null) {
                        if (vodMediaEntity.getPlayStatus().getProgress_position() != null && vodMediaEntity.getPlayStatus().getProgress_position() > 0) {
                            if (vodMediaEntity.getMediaDuration() != null && vodMediaEntity.getMediaDuration() > 0) {
                                listObjectDelegate.onContinueWatchingMediaClick(vodMediaEntity);
                                return;
                            }
                        }
                    }
                    listObjectDelegate.onMovieCellClicked(vodMediaEntity);
                }
            } else if (view instanceof VodLinkCell) {
                if (item instanceof LinkItem) {
                    listObjectDelegate.onLinkCellClicked((LinkItem) item);
                }
            } else if (view instanceof VodCastCell) {
                if (item instanceof VodCastEntity) {
                    listObjectDelegate.onCastCellClicked((VodCastEntity) item);
                }
            } else if (view instanceof VodChannelCell) {
                if (item instanceof VodMediaEntity) {
                    listObjectDelegate.onChannelCellClicked((VodMediaEntity) item);
                }
            }
        });

        // Cells come from the pool passed in, so they may have been bound by another list and get
        // resized on bind.
        recyclerListView.setRecycledViewPool(viewPool);

        // reverseLayout set to true puts the first item at the right edge for right-to-left
        // ordering.
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        // Span count 1 is a placeholder until setListObject sets the real column count;
        // isLayoutRTL forced to true fills columns right to left whatever the device's layout
        // direction.
        gridLayoutManager = new GridLayoutManager(getContext(), 1) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };

        itemDecoration = new GridItemDecoration();
        recyclerListView.addItemDecoration(itemDecoration);
        this.compositeDisposable = compositeDisposable;

        if (hasTitle) {
            FrameLayout frameLayout = new FrameLayout(context);
            title = ViewHelper.createTextView(context, 16, Color.WHITE, true);
            title.setMaxLines(1);
            // mutate gives this drawable its own state, so the white color filter does not change
            // other uses of the same resource.
            Drawable drawable1 = context.getResources().getDrawable(R.drawable.ic_arrow_left_white).mutate();
            drawable1.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            title.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);

            // The 60 dp left margin keeps a long title clear of the see-all text pinned to the
            // left.
            frameLayout.addView(title, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 60, 0, 0, 0));

            showAllText = ViewHelper.createTextView(context, 12, Color.parseColor("#9A9A9A"), true);
            showAllText.setText(LocaleController.getString("SeeAll", R.string.SeeAll));
            showAllText.setMaxLines(1);
            showAllText.setPadding(dp(4), dp(4), dp(4), dp(4));
            // Both the see-all text and the title open the full list through the same delegate
            // call.
            showAllText.setOnClickListener(v -> {
                listObjectDelegate.onShowAllClicked(listObject);
            });
            title.setOnClickListener(v -> {
                listObjectDelegate.onShowAllClicked(listObject);
            });

            frameLayout.addView(showAllText, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0));
            LayoutParams layoutParams = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 12, 12, 0);
            this.addView(frameLayout, layoutParams);
        }

        LinearLayout.LayoutParams layoutParams2 = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0);
        this.addView(recyclerListView, layoutParams2);
    }

    public RecyclerListView getRecyclerListView() {
        return recyclerListView;
    }

    public String getListObjectId() {
        return listObjectId;
    }

    public ListObject getListObject() {
        return listObject;
    }

    /**
     * Rebinds the cell to a new list: updates the header, drops old items and the pending request,
     * picks layout and spacing, then fetches the first page; listObject must not be null.
     */
    public void setListObject(ListObject listObject) {
        this.listObject = listObject;
        this.listObjectId = listObject.getList_id();
        if (showAllText != null) {
            // See-all is offered only for Media and Cast lists.
            if (listObject.getType() == ListObject.ListObjectType.Media || listObject.getType() == ListObject.ListObjectType.Cast) {
                showAllText.setVisibility(VISIBLE);
            } else {
                showAllText.setVisibility(GONE);
            }
        }
        if (title != null) {
            if (listObject.getHideTitle()) {
                title.setVisibility(GONE);
            } else {
                title.setText(listObject.getTitle());
                title.setVisibility(VISIBLE);
            }
        }
        listItems.clear();
        startId = null;
        hasContinue = true;
        // Disposing the old request stops a late response for the previous list from being
        // appended to this one.
        if (observer != null) {
            observer.dispose();
        }
        isLoading = false;

        if (isGridCell()) {
            // Column count is derived from the unscaled cell width and the gap, then the grid uses
            // it as the span count.
            int columnCount = AndroidUtilities.calculateColumnInGrid((int) adapter.getCellRealWidth(), paddingInGrid);
            gridLayoutManager.setSpanCount(columnCount);
            layoutManager = gridLayoutManager;
            itemDecoration.setHorizontalSpacing(paddingInGrid);
            // Each item gets half the gap on both sides from the decoration, so half-gap padding
            // at the edges makes the outer gaps equal to the full gap between neighbors.
            recyclerListView.setPadding(paddingInGrid / 2, 0, paddingInGrid / 2, 0);
        } else {
            layoutManager = linearLayoutManager;
            itemDecoration.setHorizontalSpacing(dp(8));
            recyclerListView.setPadding(0, 0, 0, 0);
        }
        itemDecoration.setVerticalSpacing(dp(4));
        recyclerListView.setLayoutManager(layoutManager);
        // Runs before the fetch so the emptied list shows just the loading row at once (no items,
        // hasContinue true).
        adapter.updateRows();
        // Passing true bypasses the hasContinue check, though isLoading was cleared above so the
        // request always starts.
        getListItems(true);
    }

    private void getListItems(boolean firstTime) {
        // firstTime skips only the hasContinue check; an active load or a missing listObject still
        // stops the call.
        if (listObject != null && !isLoading && (firstTime || hasContinue)) {
            if (observer != null) {
                observer.dispose();
            }

            isLoading = true;
            VodController vodController = VodController.getInstance(currentAccount);
            // The channel flag is passed as the third argument, and startId picks the page.
            observer = vodController.getListItems(listObject, startId, listObject.isChannel()).subscribeWith(new DisposableObserver<GetListItemsOutput>() {
                @Override
                public void onNext(GetListItemsOutput getListItemsOutput) {
                    isLoading = false;
                    // A null cursor means this is the first page, so it replaces whatever the list
                    // held.
                    if (startId == null) {
                        listItems.clear();
                    }
                    // Only the collection matching the list's own type is read; anything else in
                    // the output is ignored.
                    if (listObject.getType() == ListObject.ListObjectType.LinkItem) {
                        if (getListItemsOutput.getLinkItems() != null) {
                            listItems.addAll(getListItemsOutput.getLinkItems());
                        }
                    } else if (listObject.getType() == ListObject.ListObjectType.Media) {
                        if (getListItemsOutput.getMedias() != null) {
                            listItems.addAll(getListItemsOutput.getMedias());
                        }
                    } else if (listObject.getType() == ListObject.ListObjectType.Cast) {
                        if (getListItemsOutput.getCasts() != null) {
                            listItems.addAll(getListItemsOutput.getCasts());
                        }
                    }
                    startId = getListItemsOutput.getNextStartId();
                    startId = getListItemsOutput.getNextStartId();
                    // Once false, scroll fetches stop, and with no items updateRows asks the
                    // delegate to remove this list.
                    hasContinue = getListItemsOutput.getHasContinue();
                    if (adapter != null) {
                        adapter.updateRows();
                        // Posted so the check runs after the new rows have been laid out.
                        recyclerListView.post(() -> checkImpressions());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // startId and hasContinue are left as they were, so the next scroll near the
                    // end requests the same page again.
                    isLoading = false;
                    if (adapter != null)
                        adapter.updateRows();
                }

                @Override
                public void onComplete() {
                }
            });
            // Registered with the shared container so the owner can dispose every request at once.
            compositeDisposable.add(observer);
        }
    }

    public boolean isGridCell() {
        // forceGrid wins over the list's own show type.
        return (forceGrid || (listObject != null && listObject.getShowType() == ListObject.ShowTypeEnum.Grid));
    }

    /**
     * Idempotent: a second resume while tracking is already on does not post a second timer.
     */
    public void resumeImpressionTracking() {
        if (tracking) return;
        tracking = true;
        recyclerListView.post(impressionChecker);
    }

    /**
     * Stops the timer, hands over any buffered impressions and clears all tracking state, so items
     * reported earlier can be reported again after a later resume.
     */
    public void pauseImpressionTracking(boolean now) {
        if (!tracking) return;
        tracking = false;
        recyclerListView.removeCallbacks(impressionChecker);
        flushPendingImpressions();
        visibleSince.clear();
        sentImpressions.clear();
    }

    private void flushPendingImpressions() {
        // Nothing is sent for an empty batch, so the delegate never receives an empty list from
        // here.
        if (pendingBatch.isEmpty()) return;
        listObjectDelegate.onMovieImpression(new ArrayList<>(pendingBatch));
        pendingBatch.clear();
    }

    /**
     * Returns the share of the child's area that is on screen; for example a 200x300 cell with
     * 200x210 visible gives 0.7, which passes. visibleRect is reused as a scratch buffer.
     */
    private float getVisiblePercent(View child) {
        if (!child.getGlobalVisibleRect(visibleRect)) return 0f;
        float visibleArea = visibleRect.width() * visibleRect.height();
        float totalArea = child.getWidth() * child.getHeight();
        if (totalArea <= 0f) return 0f;
        return visibleArea / totalArea;
    }

    /**
     * A movie counts once it stays at or above 70% visible for 2000 ms without a break: the first
     * qualifying check stores the time and a later one at least 2000 ms on reports it, so with the
     * 250 ms timer a report lands at the first check at or after 2 seconds.
     */
    private void checkImpressions() {
        // 0.7 visible area and 2 second
        long now = System.currentTimeMillis();
        // get movie child
        for (int i = 0; i < recyclerListView.getChildCount(); i++) {
            View child = recyclerListView.getChildAt(i);
            if (child instanceof VodMovieCell) {
                VodMovieCell cell = (VodMovieCell) child;
                VodMediaEntity mediaEntity = cell.getCurrentEntity();
                if (mediaEntity == null) continue;
                String id = mediaEntity.getMediaId();
                // Already reported in this session, so neither the time nor the visibility is
                // looked at again.
                if (sentImpressions.contains(id)) continue;
                float visiblePercent = getVisiblePercent(child);
                if (visiblePercent >= 0.7f) {
                    Long since = visibleSince.get(id);
                    if (since == null) {
                        visibleSince.put(id, now);
                    } else if (now - since >= 2000) {
                        sentImpressions.add(id);
                        visibleSince.remove(id);
                        pendingBatch.add(mediaEntity);
                    }
                } else {
                    // Dropping below 70% resets the timer, so the 2 seconds must be continuous.
                    visibleSince.remove(id);
                }
            }
        }
        // send if added.
        if (!pendingBatch.isEmpty()) {
            listObjectDelegate.onMovieImpression(new ArrayList<>(pendingBatch));
            pendingBatch.clear();
        }
    }

    /**
     * Maps adapter positions onto listItems plus an optional loading row and sizes each cell for
     * the list's type and layout.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {
        /**
         * 4 dp spacing used in the cell width formula and, doubled, as the loading row spacing in
         * linear mode.
         */
        private final int PADDING = dp(4);

        /**
         * Rebuilds the row indexes from listItems and hasContinue; when the list is empty and has
         * no more pages it asks the delegate to remove this list and returns without notifying,
         * and with no delegate it goes on to show zero rows.
         */
        private void updateRows() {
            rowCount = 0;
            listObjectStartRow = -1;
            listObjectEndRow = -1;
            loadingRow = -1;
            if (!listItems.isEmpty()) {
                listObjectStartRow = rowCount;
                rowCount += listItems.size();
                listObjectEndRow = rowCount;
            } else {
                if (!hasContinue) {
                    if (listObjectDelegate != null) {
                        listObjectDelegate.onRemoveEmptyListObject(listObject);
                        return;
                    }
                }
            }
            if (hasContinue) {
                // The loading row exists only where pagination applies, matching the scroll
                // listener's condition.
                if (needLoadMore || !isGridCell()) {
                    loadingRow = rowCount;
                    rowCount++;
                }

            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types: 1 movie, 2 link, 3 cast, 4 loading placeholder, 5 channel; any other
            // type gets an empty View.
            View view = null;
            if (viewType == 1) {
                view = new VodMovieCell(getContext());
            } else if (viewType == 3) {
                view = new VodCastCell(getContext());
            } else if (viewType == 2) {
                view = new VodLinkCell(getContext());
            } else if (viewType == 5) {
                view = new VodChannelCell(getContext());
            } else if (viewType == 4) {
                // Flicker placeholder drawn in grey tones, with the given shapes filled in at bind
                // time.
                view = new NewFlickerLoadingView(getContext());
                ((NewFlickerLoadingView) view).colorString = "#FF808080";
                ((NewFlickerLoadingView) view).colorString2 = "#80292929";
                ((NewFlickerLoadingView) view).setViewType(27);
            } else {
                view = new View(getContext());
            }

            view.setWillNotDraw(false);
            return new RecyclerListView.Holder(view);
        }

        /**
         * Builds the skeleton shapes the loading placeholder draws for one cell, matching the
         * list's cell type; empty when no list is bound.
         */
        private ArrayList<ShapeObject> getShapes() {
            ArrayList<ShapeObject> shapes = new ArrayList<>();

            if (listObject == null)
                return shapes;

            if (listObject.getType() == ListObject.ListObjectType.Media) {
                if (listObject.isChannel()) {
                    RectF rectF = new RectF(0, 0, getCellWidth(), getCellHeight());
                    shapes.add(ShapeObject.createRoundRect(rectF));
                } else {
                    shapes.addAll(VodMovieCell.getShapes(getCellWidth(), getCellHeight()));
                }

            } else if (listObject.getType() == ListObject.ListObjectType.Cast) {
                shapes.addAll(VodCastCell.Companion.getShapes());
            } else if (listObject.getType() == ListObject.ListObjectType.LinkItem) {
                RectF rectF = new RectF(0, 0, getCellWidth(), getCellHeight());
                shapes.add(ShapeObject.createRoundRect(rectF));
            }

            return shapes;
        }

        /**
         * In grid mode the real width is narrowed by calculateWidthInGrid so the columns fill the
         * row with the grid gap.
         */
        private float getCellWidth() {
            float cellWidth = getCellRealWidth();
            if (isGridCell()) {
                cellWidth = AndroidUtilities.calculateWidthInGrid(cellWidth, paddingInGrid);
            }

            return cellWidth;
        }

        /**
         * Natural cell width before any grid fitting; types not matched below keep the 100 dp
         * default.
         */
        private float getCellRealWidth() {
            float cellWidth = dp(100);
            if (listObject.getType() == ListObject.ListObjectType.Media) {
                if (!listObject.isChannel()) {
                    int width = Math.min(dp(400), DimensionHelper.getScreenMinDimension(ApplicationLoader.applicationActivity));
                    // Shows about 3.3 posters across at most 400 dp; for example a 360 dp screen
                    // gives (360 - 8) / 3.3 - 8, about 98.7 dp per poster.
                    cellWidth = (((width - PADDING * 2) / 3.3f) - PADDING * 2);
                } else {
                    // Channel and link widths are the list's width value times 100 dp, so 1.5
                    // gives 150 dp.
                    cellWidth = listObject.getListObjectWidth() * dp(100);
                }
            } else if (listObject.getType() == ListObject.ListObjectType.Cast) {
                cellWidth = VodCastCell.Companion.getCellWidth();
            } else if (listObject.getType() == ListObject.ListObjectType.LinkItem) {
                cellWidth = listObject.getListObjectWidth() * dp(100);
            }

            return cellWidth;
        }

        /**
         * Ratio of grid-fitted width to real width, applied to heights so cells keep their
         * proportions; for example 150 dp fitted to 120 dp gives 0.8.
         */
        private float getScaleFactor() {
            float factor = 1f;
            if (isGridCell()) {
                factor = getCellWidth() / getCellRealWidth();
            }
            return factor;
        }

        private float getCellHeight() {
            float cellHeight = dp(100);
            if (listObject.getType() == ListObject.ListObjectType.Media) {
                if (!listObject.isChannel()) {
                    // Posters use a 1.4 height-to-width ratio on the already fitted width, so no
                    // scale factor is applied here.
                    cellHeight = getCellWidth() * 1.4f;
                } else {
                    cellHeight = listObject.getListObjectHeight() * dp(100);
                    cellHeight *= getScaleFactor();
                }
            } else if (listObject.getType() == ListObject.ListObjectType.Cast) {
                cellHeight = VodCastCell.Companion.getCellHeight();
                cellHeight *= getScaleFactor();
            } else if (listObject.getType() == ListObject.ListObjectType.LinkItem) {
                cellHeight = listObject.getListObjectHeight() * dp(100);
                cellHeight *= getScaleFactor();
            }
            return cellHeight;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The loading row falls outside this range and is handled below.
            if (position >= listObjectStartRow && position < listObjectEndRow) {
                Object object = listItems.get(position - listObjectStartRow);
                if (holder.getItemViewType() == 1) {
                    int itemViewWidth = (int) getCellWidth();
                    int itemViewHeight = (int) getCellHeight();
                    VodMovieCell vodMovieCell = ((VodMovieCell) holder.itemView);
                    if (object instanceof VodMediaEntity) {
                        // Movie cells size their image through setMainImageSize rather than layout
                        // params.
                        vodMovieCell.setMainImageSize(itemViewWidth, itemViewHeight);
                        vodMovieCell.setMediaEntity((VodMediaEntity) object);
                    }
                } else if (holder.getItemViewType() == 3) {
                    VodCastCell vodCastCell = ((VodCastCell) holder.itemView);
                    int itemViewWidth = (int) getCellWidth();
                    int itemViewHeight = (int) getCellHeight();
                    if (object instanceof VodCastEntity) {
                        updateCellSize(itemViewWidth, itemViewHeight, vodCastCell);
                        vodCastCell.setData((VodCastEntity) object);
                    }
                } else if (holder.getItemViewType() == 2) {
                    VodLinkCell vodLinkCell = ((VodLinkCell) holder.itemView);
                    int itemViewWidth = (int) getCellWidth();
                    int itemViewHeight = (int) getCellHeight();
                    if (object instanceof LinkItem) {
                        updateCellSize(itemViewWidth, itemViewHeight, vodLinkCell);
                        vodLinkCell.setData((LinkItem) object);
                    }
                } else if (holder.getItemViewType() == 5) {
                    VodChannelCell vodChannelCell = ((VodChannelCell) holder.itemView);
                    int itemViewWidth = (int) getCellWidth();
                    int itemViewHeight = (int) getCellHeight();
                    if (object instanceof VodMediaEntity) {
                        updateCellSize(itemViewWidth, itemViewHeight, vodChannelCell);
                        vodChannelCell.setData((VodMediaEntity) object);
                    }
                }
            }
            // Sizes the loading placeholder to cover one cell, a full grid row or three linear
            // cells, depending on whether any items exist.
            if (position == loadingRow) {
                NewFlickerLoadingView flickerLoadingView = ((NewFlickerLoadingView) holder.itemView);
                flickerLoadingView.shapeObjects = getShapes();
                int spanSize;
                int spacing;
                if (layoutManager == gridLayoutManager && isGridCell()) {
                    spacing = itemDecoration.getHorizontalSpacing();
                    // With items the placeholder takes one cell slot; with none it fills every
                    // column of a grid row.
                    spanSize = listItems.size() > 0 ? 1 : gridLayoutManager.getSpanCount();
                } else {
                    spanSize = listItems.size() > 0 ? 1 : 3; // default will be 3 cells fill view
                    spacing = PADDING * 2;
                }
                flickerLoadingView.setItemSize(spanSize, (int) getCellWidth(), (int) getCellHeight(), spacing);
                // setItemSize computes parentWidth and parentHeight, so it must run before these
                // layout params are built.
                holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(flickerLoadingView.parentWidth, flickerLoadingView.parentHeight));
            }
        }

        /**
         * Replaces the layout params on every bind, since a recycled view can still carry the size
         * from an earlier bind.
         */
        private void updateCellSize(int itemViewWidth, int itemViewHeight, View vodCastCell) {
            vodCastCell.setLayoutParams(new RecyclerView.LayoutParams(itemViewWidth, itemViewHeight));
            vodCastCell.requestLayout();
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns -1 when no list is bound, which yields an empty View.
            if (listObject == null)
                return -1;
            if (position >= listObjectStartRow && position < listObjectEndRow) {
                if (listObject.getType() == ListObject.ListObjectType.Media) {
                    if (listObject.isChannel()) {
                        return 5;
                    } else {
                        return 1;
                    }
                } else if (listObject.getType() == ListObject.ListObjectType.LinkItem) {
                    return 2;
                } else if (listObject.getType() == ListObject.ListObjectType.Cast) {
                    return 3;
                }
            } else if (position == loadingRow) {
                return 4;
            }
            return -1;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Every row is clickable, including the loading row; the click listener filters by
            // position and view type.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // A newly attached movie cell starts its visibility timer over, and a check is posted
            // for after layout.
            super.onViewAttachedToWindow(holder);
            if (holder.itemView instanceof VodMovieCell) {
                VodMediaEntity mediaEntity = ((VodMovieCell) holder.itemView).getCurrentEntity();
                if (mediaEntity != null) visibleSince.remove(mediaEntity.getMediaId());
                recyclerListView.post(() -> checkImpressions());
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            // A detached cell drops its timer so that when it is seen again the 2 seconds count
            // from that point.
            super.onViewDetachedFromWindow(holder);
            if (holder.itemView instanceof VodMovieCell) {
                VodMediaEntity mediaEntity = ((VodMovieCell) holder.itemView).getCurrentEntity();
                if (mediaEntity != null) visibleSince.remove(mediaEntity.getMediaId());
            }
        }
    }

    /**
     * Callbacks from the cell to its host; show-all and empty-list removal have empty defaults and
     * may be left out.
     */
    public interface ListObjectDelegate {
        void onMovieCellClicked(VodMediaEntity movieEntity);

        void onLinkCellClicked(LinkItem linkItem);

        void onCastCellClicked(VodCastEntity castEntity);

        default void onShowAllClicked(ListObject listObject) {

        }

        default void onRemoveEmptyListObject(ListObject listObject) {

        }

        void onContinueWatchingMediaClick(VodMediaEntity mediaEntity);

        void onChannelCellClicked(VodMediaEntity mediaEntity);

        /**
         * Receives a copy of each batch, so the host may keep it after the buffer is cleared.
         */
        void onMovieImpression(ArrayList<VodMediaEntity> mediaEntities);
    }

    /**
     * Gives every non-loading item half the horizontal spacing on each side and the full vertical
     * spacing above and below, in both grid and linear mode.
     */
    private class GridItemDecoration extends RecyclerView.ItemDecoration {
        private int verticalSpacing;
        private int horizontalSpacing;

        public void setHorizontalSpacing(int horizontalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
        }

        public void setVerticalSpacing(int verticalSpacing) {
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
            // The loading row is skipped because setItemSize already takes spacing into account.
            if (viewHolder != null && viewHolder.getItemViewType() != 4) {
                int position;
                if (parent.getLayoutManager() != null) {
                    int adapterCount;
                    if (parent.getLayoutManager() instanceof GridLayoutManager) {
                        adapterCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
                    } else {
                        adapterCount = parent.getLayoutManager().getItemCount();
                    }
                    position = parent.getChildAdapterPosition(view);
                    if (position >= listObjectStartRow) {

                    }
                    // Neighboring grid rows end up separated by twice verticalSpacing, which is 8
                    // dp with the 4 dp set in setListObject.
                    outRect.top = verticalSpacing;
                    outRect.right = horizontalSpacing / 2;
                    outRect.left = horizontalSpacing / 2;
                    outRect.bottom = verticalSpacing;
                }
            }
        }

        public int getHorizontalSpacing() {
            return horizontalSpacing;
        }
    }
}
