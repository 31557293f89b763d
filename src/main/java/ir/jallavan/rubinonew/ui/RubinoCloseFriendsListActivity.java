/*
 * Shows a screen where the user edits their close friends list: it loads the current list, lets
 * profiles be checked or unchecked from that list, from search results and from suggestions, and
 * on Done sends what changed. callGetCloseFriends fills closeFriends and seeds both
 * selectedFriends and the initialFriendsList baseline. The SearchView's text watchers call
 * search(), which waits 500 ms and then runs callSearchProfiles to fill searchResult or suggested.
 * updateRows turns these lists and the isLoading and searching flags into row index ranges that
 * Adapter reads for view types and binding, so it must run after every list or flag change.
 * Checkbox callbacks edit selectedFriends, and processAndChangeCloseFriendList sends the
 * difference from the baseline.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.ServiceLocator;
import syviRel.utilites.NumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsOutput;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.jallavan.rubinonew.model.api.SetUnsetAction;
import ir.jallavan.rubinonew.ui.cells.RubinoProfileCell;
import ir.velsavan.iptv.fragment.rubino.RubinoSearchLoadingOrEmptyCell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.ContextProgressView;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RubinoCloseFriendsListActivity extends BaseFragment {
    /**
     * Total rows the adapter reports; updateRows rebuilds it from zero together with every row
     * index below.
     */
    private int rowCount = 0;

    /**
     * Row indices and half-open ranges [start, end) into the list; -1 means absent, and a -1/-1
     * range matches no position because no position is both >= -1 and < -1.
     */
    private int hintRow = -1;
    private int searchRow = -1;
    private int loadingRow = -1;
    private int closeFriendStartRow = -1;
    private int suggestedTitleRow = -1;
    private int closeFriendCountRow = -1;
    private int suggestedStartRow = -1;
    private int closeFriendEndRow = -1;
    private int suggestedEndRow = -1;
    private int searchStartRow = -1;
    private int searchEndRow = -1;
    private int searchResultSelectedStartRow = -1;
    private int searchResultSelectedEndRow = -1;

    private Adapter adapter;
    private boolean isLoading;
    /**
     * Query of the last search request, compared against the next query to decide whether the
     * search paging cursor must restart.
     */
    private String lastSearch;
    /**
     * Request id returned by searchProfileToAddCloseFriend, kept so cancelSearch can cancel it;
     * cancelSearch sets it to -1 once cancelled.
     */
    private int lastSearchID;

    private final ArrayList<RubinoProfileObject> closeFriends = new ArrayList<>();
    /**
     * Ids of profiles currently checked, drawn from all three lists; its size is the count shown
     * in the count row.
     */
    private final Set<String> selectedFriends = new HashSet<>();
    /**
     * Ids that were close friends when loaded; the Done diff compares selectedFriends against this
     * set.
     */
    private final Set<String> initialFriendsList = new HashSet<>();

    private RecyclerListView listView;
    private final ArrayList<RubinoProfileObject> suggested = new ArrayList<>();
    private final ArrayList<RubinoProfileObject> searchResult = new ArrayList<>();
    /**
     * Profiles checked while searching, newest first; they are listed after the close friends once
     * the search ends.
     */
    private final ArrayList<RubinoProfileObject> searchResultSelected = new ArrayList<>();
    /**
     * Paging cursor for close friends; null or empty means the next load starts from the first
     * page and replaces the list.
     */
    private String startId;
    private String searchStartId;
    /**
     * Page size passed to both the close friends request and the search request.
     */
    private int GET_PROFILE_LIMIT = 30;
    private boolean hasContinue = true;
    private ContextProgressView progressView;
    private boolean searching;
    /**
     * Runs the search for the stored searchText; search() posts it with a 500 ms delay and cancels
     * it on every new keystroke, so only the text left after a pause gets requested.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            callSearchProfiles(searchText);
        }
    };
    private boolean searchHasContinue;
    private String searchText;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.CloseFriends));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);

        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        fragmentView = frameLayout;

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));

        listView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(64f));
        listView.setAdapter(adapter = new Adapter());
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout bottomLayout = new FrameLayout(context);
        bottomLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The Done button applies the selection diff at once, shows a spinner in place of its
        // label, and closes the fragment on a fixed 1000 ms timer rather than on a reply from the
        // two requests.
        TextView done = ViewHelper.createTextViewRubino(context, 16, -1, false);
        done.setGravity(Gravity.CENTER);
        done.setText(LocaleController.getString(R.string.Done));
        progressView = new ContextProgressView(context, 1);

        done.setOnClickListener(v -> {
            processAndChangeCloseFriendList();
            progressView.setVisibility(View.VISIBLE);
            done.setText("");
            AndroidUtilities.runOnUIThread(() -> {
                progressView.setVisibility(View.GONE);
                done.setText(LocaleController.getString(R.string.Done));
                finishFragment();

            }, 1000);
        });

        done.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
        bottomLayout.addView(done, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.CENTER, 8, 8, 8, 8));
        bottomLayout.addView(progressView, LayoutHelper.createFrame(48, 48, Gravity.CENTER));
        progressView.setVisibility(View.GONE);
        frameLayout.addView(bottomLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        // Rows are built before the first load so the hint and search rows appear while the close
        // friends request is pending.
        updateRows();
        callGetCloseFriends();

        return fragmentView;
    }

    /**
     * Sends two requests built as set differences against the loaded baseline. With initial {a, b}
     * and selected {b, c}, the Set call gets {c} and the Unset call gets {a}; b is in neither, so
     * it is left alone.
     */
    private void processAndChangeCloseFriendList() {
        Set<String> newSelectedList = new HashSet<>(selectedFriends);
        newSelectedList.removeAll(initialFriendsList);
        ServiceLocator.getInstance(currentAccount).getRubinoCore().closeFriendAction(null, newSelectedList,
                SetUnsetAction.Set);

        Set<String> newUnselectedList = new HashSet<>(initialFriendsList);
        newUnselectedList.removeAll(selectedFriends);
        ServiceLocator.getInstance(currentAccount).getRubinoCore().closeFriendAction(null, newUnselectedList,
                SetUnsetAction.Unset);
    }

    /**
     * Its only caller is createView, which runs it once per view creation. It stops early once the
     * server has said there are no more pages.
     */
    private void callGetCloseFriends() {
        if (!hasContinue) return;

        // Computed before the request so the callback knows whether this response replaces the
        // list or extends it.
        boolean isRefresh = startId == null || startId.isEmpty();

        getRubinoCore().getCloseFriend(null, this.startId, GET_PROFILE_LIMIT, compositeDisposable,
                new LoadListener<GetMyCloseFriendsOutput>() {
                    @Override
                    public void onDidLoad(GetMyCloseFriendsOutput output) {
                        // On a refresh, the ids of the old list are taken out of the selection
                        // before the list is cleared, so those profiles do not stay checked unless
                        // they come back in the new page.
                        if (isRefresh) {
                            for (RubinoProfileObject item : closeFriends) {
                                selectedFriends.remove(item.getId());
                            }
                            closeFriends.clear();
                        }

                        if (output.getProfiles() != null) {
                            closeFriends.addAll(output.getProfiles());
                            // Every loaded close friend starts checked; this loop runs over the
                            // whole list, so ids already present are simply re-added to the set.
                            for (RubinoProfileObject item : closeFriends) {
                                selectedFriends.add(item.getId());
                            }
                        }

                        // The baseline for the Done diff is reset to the loaded close friends
                        // after every page. Ids picked elsewhere are not part of it.
                        initialFriendsList.clear();
                        for (RubinoProfileObject item : closeFriends) {
                            initialFriendsList.add(item.getId());
                        }

                        // Boolean.TRUE.equals turns a missing has_continue into false, which stops
                        // further paging.
                        hasContinue = Boolean.TRUE.equals(output.getHas_continue());
                        startId = output.getNext_start_id();

                        updateRows();
                    }

                    @Override
                    public void onError(Exception error) {

                    }
                });
    }

    /**
     * A new query resets the cursor and allows paging again; repeating the same query after the
     * last page only clears the loading state and requests nothing.
     */
    private void callSearchProfiles(String query) {
        if (!Objects.equals(query, lastSearch)) {
            searchStartId = null;
            searchHasContinue = true;
        }
        if (!searchHasContinue) {
            isLoading = false;
            updateRows();
            return;
        }

        lastSearch = query;
        // An empty or null query fetches suggestions, so the response goes into suggested rather
        // than searchResult.
        boolean isSuggested = query == null || query.isEmpty();
        boolean isRefresh = searchStartId == null || searchStartId.isEmpty();

        // Drops any pending debounce and any in-flight search before the new request, so only one
        // search request is tracked in lastSearchID at a time.
        cancelSearch();

        lastSearchID = getRubinoCore().searchProfileToAddCloseFriend(query, searchStartId, GET_PROFILE_LIMIT, compositeDisposable,
                new LoadListener<SearchProfileOutput>() {
                    @Override
                    public void onDidLoad(@Nullable SearchProfileOutput output) {
                        // A null output only clears the loading flag; rows and paging state keep
                        // their previous values.
                        isLoading = false;
                        if (output != null) {
                            if (isSuggested) {
                                if (isRefresh) suggested.clear();
                                if (output.getProfiles() != null) {
                                    suggested.addAll(output.getProfiles());
                                }
                            } else {
                                // A refresh, meaning no cursor was sent, replaces the results; a
                                // later page is appended to them.
                                if (isRefresh) searchResult.clear();
                                if (output.getProfiles() != null) {
                                    searchResult.addAll(output.getProfiles());
                                }
                            }
                            searchHasContinue = Boolean.TRUE.equals(output.getHas_continue());
                            searchStartId = output.getNext_start_id();
                            updateRows();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        isLoading = false;
                        updateRows();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is visible the window does not resize for the keyboard; onPause
        // restores resize mode.
        AndroidUtilities.requestAdjustNothing(getParentActivity(), classGuid);
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        // Once the open animation ends, swipe-back is the active dismissal gesture and swipe-down
        // is off, whatever setIsSwipeDownEnable set before.
        if (isOpen) {
            swipeDownEnabled = false;
            swipeBackEnabled = true;
        }
        super.onTransitionAnimationEnd(isOpen, backward);
    }

    /***
     * Enables or disables swipe-down dismissal; when enabled, swipe-back is turned off
     * and the fragment uses vertical present/dismiss animations.
     */
    public void setIsSwipeDownEnable(boolean isSwipeDownEnable) {
        this.swipeDownEnabled = isSwipeDownEnable;
        if (isSwipeDownEnable) {
            swipeBackEnabled = false;
            fragmentAnimationDuration = 200.0F;
            presentAnimationType = ActionBarAnimationType.DTU;
            dismissAnimationType = ActionBarAnimationType.UTD;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
    }

    /**
     * Lays out rows in order: hint, search, then either a loading row, search results, or the
     * normal view of count, close friends, picked search results, suggestions title and
     * suggestions. With 3 selected ids, 3 close friends, 1 picked result and 2 suggestions, the
     * rows are hint 0, search 1, count 2, friends 3 to 5, picked 6, title 7, suggestions 8 and 9,
     * so rowCount is 10.
     */
    private void updateRows() {
        rowCount = 0;

        // hintRow and searchRow are not reset here because they are always reassigned to 0 and 1
        // below.
        loadingRow = -1;
        closeFriendCountRow = -1;
        closeFriendStartRow = -1;
        closeFriendEndRow = -1;
        suggestedStartRow = -1;
        suggestedEndRow = -1;
        suggestedTitleRow = -1;
        searchResultSelectedStartRow = -1;
        searchResultSelectedEndRow = -1;
        searchStartRow = -1;
        searchEndRow = -1;

        // hint row
        hintRow = rowCount;
        rowCount++;

        // search row
        searchRow = rowCount;
        rowCount++;

        // Loading takes priority over searching, so only the loading row shows under the search
        // field while a query is pending.
        if (isLoading) {
            loadingRow = rowCount;
            rowCount++;
        } else if (searching) {
            if (searchResult.size() > 0) {
                searchStartRow = rowCount;
                searchEndRow = searchStartRow + searchResult.size();
                rowCount += searchResult.size();
            }
        } else {
            // close friend count row
            if (getTotalCount() > 0) {
                closeFriendCountRow = rowCount;
                rowCount++;
            }

            // The close friends range is always set in normal mode; when the list is empty, start
            // equals end and the range matches no position.
            closeFriendStartRow = rowCount;
            closeFriendEndRow = closeFriendStartRow + closeFriends.size();
            rowCount += closeFriends.size();

            if (searchResultSelected.size() > 0) {
                searchResultSelectedStartRow = rowCount;
                searchResultSelectedEndRow = searchResultSelectedStartRow + searchResultSelected.size();
                rowCount += searchResultSelected.size();
            }

            if (suggested.size() > 0) {
                // suggest title row
                suggestedTitleRow = rowCount;
                rowCount++;

                suggestedStartRow = rowCount;
                suggestedEndRow = suggestedStartRow + suggested.size();
                rowCount += suggested.size();
            }
        }


        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Public, and also called from callSearchProfiles and the Cancel button. It clears the
     * debounce, cancels the tracked request, and rebuilds rows without the loading row.
     */
    public void cancelSearch() {
        AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        if (lastSearchID >= 0) {
            getRubinoCore().cancelRequest(lastSearchID);
            lastSearchID = -1;
        }
        isLoading = false;
        updateRows();
    }

    /**
     * Outside search mode a text change only refreshes rows. In search mode it shows the loading
     * row and restarts the 500 ms timer, so typing "ab" quickly requests only "ab".
     */
    private void search(String query) {
        AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        isLoading = false;
        if (searching) {
            isLoading = true;
            searchText = query;
            updateRows();
            AndroidUtilities.runOnUIThread(searchRunnable, 500);
        } else {
            updateRows();
        }
    }

    /**
     * Maps the row indices computed by updateRows to five view types: 0 hint text, 1 search field,
     * 2 loading, 3 profile cell with checkbox, 4 settings cell for the count or the suggestions
     * title.
     */
    private class Adapter extends RecyclerListView.SelectionAdapter {
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // List-level clicks are disabled for every row; profile selection reaches this screen
            // through each cell's SelectedListener.
            return false;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;

            if (viewType == 1) {
                view = new SearchView(getContext());
            } else if (viewType == 0) {
                TextView textView = new TextView(getContext());
                view = textView;

                textView.setText(LocaleController.getString("EditCloseFriendInfo", R.string.EditCloseFriendInfo));
                textView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
                textView.setTypeface(Theme.getRubinoTypeFaceRegular());
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
            } else if (viewType == 4) {
                view = new TextSettingsCell(getContext());
                view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            } else if (viewType == 2) {
                view = new RubinoSearchLoadingOrEmptyCell(getContext(), false);
                ((RubinoSearchLoadingOrEmptyCell) view).setText(LocaleController.getString("RubinoSearching", R.string.RubinoSearching));
            } else if (viewType == 3) {
                view = new RubinoProfileCell(getContext(), true);
                ((RubinoProfileCell) view).setHasCheckBox(true);
                ((RubinoProfileCell) view).setSelectedListener(new RubinoProfileCell.SelectedListener() {
                    @Override
                    public void onItemSelected(RubinoProfileObject rubinoProfileObject, boolean isSelected) {
                        // Checking a profile during a search moves it to the front of
                        // searchResultSelected and out of suggested, then rebuilds rows; outside a
                        // search only the count cell is refreshed in place.
                        if (isSelected) {
                            selectedFriends.add(rubinoProfileObject.getId());

                            if (searching) {
                                searchResultSelected.add(0, rubinoProfileObject);
                                suggested.remove(rubinoProfileObject);
                                updateRows();
                            } else {
                                updateCloseFriendCount();
                            }
                        } else {
                            selectedFriends.remove(rubinoProfileObject.getId());
                            // Unchecking removes the id in every case; rows are rebuilt only if
                            // the profile was among the search picks, otherwise only the count
                            // text changes.
                            if (searchResultSelected.remove(rubinoProfileObject)) {
                                updateRows();
                            } else {
                                updateCloseFriendCount();
                            }
                        }
                    }

                    @Override
                    public void onMessageOwnerActionSelected(RubinoProfileObject rubinoProfileObject, MessageOwnerActionEnum action) {

                    }

                    @Override
                    public void onItemDeleted(RubinoProfileObject item) {

                    }
                });
            }

            if (view != null) view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            if (holder.getItemViewType() == 3) {
                RubinoProfileCell cell = (RubinoProfileCell) holder.itemView;

                int position = pos;
                // The checks run in order: close friends, search picks, search results. Any other
                // profile row is taken as a suggestion, so its index is offset from
                // suggestedStartRow.
                if (position >= closeFriendStartRow && position < closeFriendEndRow) {
                    cell.setProfile(closeFriends.get(position - closeFriendStartRow), 2);
                }else if (position >= searchResultSelectedStartRow && position < searchResultSelectedEndRow) {
                    cell.setProfile(searchResultSelected.get(position - searchResultSelectedStartRow), 2);
                }
                else if (position >= searchStartRow && position < searchEndRow) {
                    cell.setProfile(searchResult.get(position - searchStartRow), 2);
                }
                else {
                    cell.setProfile(suggested.get(position - suggestedStartRow), 2);
                }
                // The checkbox state comes from selectedFriends on every bind, so recycled cells
                // match the current selection.
                cell.checkBox.setChecked(selectedFriends.contains(cell.currentProfile.getId()), false);
            } else if (holder.getItemViewType() == 4) {
                TextSettingsCell cell = (TextSettingsCell) holder.itemView;
                cell.getValueTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedFriends.clear();
                        updateRows();
                    }
                });
                if (pos == suggestedTitleRow) {
                    cell.setText(LocaleController.getString(R.string.rubinoSuggestedProfiles), false);
                } else if (pos == closeFriendCountRow) {
                    // Shows the size of the selection, converted to Persian digits in RTL locales,
                    // with a Clear action only when at least one id is selected.
                    String value = "" + getTotalCount();
                    if (LocaleController.isRTL) {
                        value = NumberUtils.toPersian(value);
                    }

                    String delete = null;
                    if (getTotalCount() > 0) {
                        delete = LocaleController.getString(R.string.ClearButton);
                        cell.getValueTextView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedFriends.clear();
                                updateRows();
                            }
                        });
                    }
                    cell.setTextAndValue(LocaleController.formatString(R.string.rubinoTagNumbers, value), delete, false);

                    if (getTotalCount() == 0) {
                        cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                    } else {
                        cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The single-row checks come first; the range checks after them rely on unset ranges
            // being -1/-1 and therefore never matching.
            if (position == hintRow) return 0;
            else if (position == searchRow) return 1;
            else if (position == loadingRow) return 2;
            else if (position >= closeFriendStartRow && position < closeFriendEndRow) {
                return 3;
            } else if (position >= searchStartRow && position < searchEndRow) {
                return 3;
            }else if (position >= searchResultSelectedStartRow && position < searchResultSelectedEndRow) {
                return 3;
            } else if (position >= suggestedStartRow && position < suggestedEndRow) {
                return 3;
            } else if (position == suggestedTitleRow || position == closeFriendCountRow) {
                return 4;
            }
            return super.getItemViewType(position);
        }
    }

    /**
     * Counts checked ids, not loaded close friends, so picks from search and suggestions are
     * included.
     */
    private int getTotalCount() {
        return selectedFriends.size();
    }

    /**
     * Rewrites only the visible count cell, without notifying the adapter; if that row is off
     * screen nothing changes until the next bind. The row stays in the list even when the count
     * drops to zero, until the next updateRows.
     */
    private void updateCloseFriendCount() {
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            if (listView.getChildAt(i) instanceof TextSettingsCell) {
                TextSettingsCell cell = (TextSettingsCell) listView.getChildAt(i);
                int pos = listView.getChildAdapterPosition(cell);
                if (pos == closeFriendCountRow) {
                    String value = "" + getTotalCount();
                    if (LocaleController.isRTL) {
                        value = NumberUtils.toPersian(value);
                    }

                    String delete = null;
                    if (getTotalCount() > 0) {
                        delete = LocaleController.getString(R.string.ClearButton);
                    }

                    cell.setTextAndValue(LocaleController.formatString(R.string.rubinoTagNumbers, value), delete, false);

                }
            }
        }
    }

    /**
     * Search bar row: a Cancel label on the left and a rounded box holding the search icon, the
     * text field and a clear button. Its watchers and buttons drive the searching flag and the
     * outer search methods.
     */
    private class SearchView extends FrameLayout {
        private final EditTextBoldCursor searchField;
        private final ImageView clearButton;
        private TextView textViewCancel;
        private FrameLayout container;

        public SearchView(Context context) {
            super(context);

            textViewCancel = ViewHelper.createTextViewBlack(context, 14, false);
            textViewCancel.setText(LocaleController.getString(R.string.rubinoActionCancel));
            textViewCancel.setGravity(Gravity.CENTER);
            addView(textViewCancel, LayoutHelper.createFrame(48, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

            container = new FrameLayout(context);
            addView(container, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 0, 8, 0));
            container.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_graySection)));
            container.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));

            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_ab_search);
            imageView.setColorFilter(Theme.getColor(Theme.key_dialogTextGray3), PorterDuff.Mode.MULTIPLY);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            container.addView(imageView, LayoutHelper.createFrame(24, 24, (isLayoutRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));

            searchField = new EditTextBoldCursor(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Reports the spec width or the measured width, whichever is larger, plus 3
                    // dp, keeping the height as measured.
                    setMeasuredDimension(Math.max(MeasureSpec.getSize(widthMeasureSpec), getMeasuredWidth()) + AndroidUtilities.dp(3), getMeasuredHeight());
                }

                @Override
                protected void onSelectionChanged(int selStart, int selEnd) {
                    super.onSelectionChanged(selStart, selEnd);

                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    boolean result = super.onTouchEvent(event);
                    // On touch release, if the keyboard does not open, focus is dropped and
                    // requested again.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!AndroidUtilities.showKeyboard(this)) {
                            clearFocus();
                            requestFocus();
                        }
                    }
                    return result;
                }
            };
            searchField.setOnFocusChangeListener((v, hasFocus) -> {
            });
            searchField.setScrollContainer(false);
            searchField.setCursorWidth(1.5f);
            searchField.setCursorColor(Theme.getColor(Theme.key_dialogTextGray3));
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            searchField.setHintTextColor(Theme.getColor(Theme.key_dialogTextGray3));
            searchField.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            searchField.setSingleLine(true);
            if (LocaleController.isRTL) {
                searchField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            searchField.setBackgroundResource(0);
            searchField.setPadding(0, 0, AndroidUtilities.dp(2), 0);
            searchField.setInputType(searchField.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (Build.VERSION.SDK_INT < 23) {
                // Below API 23 the selection action mode callback refuses to create a mode, so no
                // copy/paste menu appears for the field.
                searchField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public void onDestroyActionMode(ActionMode mode) {

                    }

                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            searchField.setOnEditorActionListener((textView, i, keyEvent) -> {
                if (keyEvent != null && ((keyEvent.getAction() == 1 && keyEvent.getKeyCode() == 84) || (keyEvent.getAction() == 0 && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    AndroidUtilities.hideKeyboard(searchField);
                }
                // Returning false leaves default editor action handling in place after the
                // keyboard is hidden.
                return false;
            });
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // The search itself runs in the second watcher, once it has set searching.
                    checkClearButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            searchField.setImeOptions(234881027);
            searchField.setTextIsSelectable(false);
            searchField.setHighlightColor(Theme.getColor(Theme.key_chat_inTextSelectionHighlight));
            searchField.setHandlesColor(Theme.getColor(Theme.key_chat_TextSelectionCursor));
            searchField.setHint(LocaleController.getString("Search", R.string.Search));
            setContentDescription(LocaleController.getString("Search", R.string.Search));
            searchField.setTypeface(Theme.getRubinoTypeFaceMedium());

            container.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, isLayoutRtl() ? 32 : 36, 0, isLayoutRtl() ? 36 : 32, 0));

            clearButton = new ImageView(context);
            clearButton.setImageResource(R.drawable.ic_close_white);
            clearButton.setColorFilter(Theme.getColor(Theme.key_dialogTextGray3), PorterDuff.Mode.MULTIPLY);
            // Clearing lastSearch before emptying the field matters: the resulting text change
            // calls search(""), and because "" differs from null, callSearchProfiles restarts
            // paging and fetches suggestions while searching is still true.
            clearButton.setOnClickListener(v -> {
                searchResult.clear();
                lastSearch = null;
                searchField.setText(null);
            });
            container.addView(clearButton, LayoutHelper.createFrame(24, 24, (isLayoutRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
            checkClearButton();

            // Starts out of search mode, with Cancel hidden and the box using the 8 dp margin.
            updateCancelView(false);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The first non-empty text switches on search mode before search() runs, so
                    // the very first keystroke is already debounced as a search.
                    if (editable.length() > 0) {
                        updateCancelView(true);
                    }
                    search(editable.toString());
                }
            });

            textViewCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // search mode is switched off before the field is emptied, so the text change
                    // that follows only refreshes rows and schedules no request.
                    cancelSearch();
                    updateCancelView(false);
                    searchField.setText("");
                }
            });
        }

        private void checkClearButton() {
            if (TextUtils.isEmpty(searchField.getText())) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the searching flag and moves the box: a 56 dp left margin makes room for Cancel, 8
         * dp otherwise. Entering only acts when Cancel is not yet visible, so repeated keystrokes
         * do not relayout.
         */
        private void updateCancelView(boolean animate) {
            if (animate) {
                if (textViewCancel.getVisibility() != View.VISIBLE) {
                    searching = true;
                    textViewCancel.setVisibility(View.VISIBLE);
                    ((LayoutParams) container.getLayoutParams()).leftMargin = AndroidUtilities.dp(56);
                    container.requestLayout();
                }
            } else {
                searching = false;
                textViewCancel.setVisibility(View.INVISIBLE);
                ((LayoutParams) container.getLayoutParams()).leftMargin = AndroidUtilities.dp(8);
                container.requestLayout();
            }
        }
    }

    /**
     * Right-to-left placement needs both an RTL locale and the fragment's rtlLayout flag.
     */
    private boolean isLayoutRtl() {
        return LocaleController.isRTL && rtlLayout;
    }
}
