/*
 * Shows a list of profiles from the Rubino core for the current type, where the user picks one
 * either to open RubinoAdminAccessActivity for it or to save it as the message receiver setting.
 * createView builds the list, then callGetFollowers loads a first page and marks every loaded
 * profile as selected. A search row inside the list sends typed text through a 500 ms debounce in
 * search() to callSearchProfiles, which fills search results for text or suggestions for empty
 * text. All list contents live in shared fields, and every change ends in updateRows, which
 * recomputes the row positions that the adapter maps to view types and data. A multi-select mode
 * with check boxes, a selection count and a Done bar exists beside the default single-tap mode.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Color;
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

import syviRel.utilites.NumberUtils;
import syviRel.utilites.ToastiLikeSnack;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum;
import ir.jallavan.rubinonew.model.api.ProfileUsageEnum;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.ui.cells.RubinoProfileCell;
import ir.velsavan.iptv.fragment.rubino.NewRubinoProfileListActivity;
import ir.velsavan.iptv.fragment.rubino.RubinoSearchLoadingOrEmptyCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.ContextProgressView;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RubinoSelectAdminListActivity extends BaseFragment {
    /**
     * rowCount is the number of adapter rows, rebuilt by updateRows; each Row field below is a
     * position in that list, and -1 marks an absent row or section so the equality and range tests
     * in getItemViewType never match it.
     */
    private int rowCount = 0;
    private int hintRow = -1;
    private int searchRow = -1;
    private int loadingRow = -1;
    /**
     * Start and end pairs are half-open ranges: a section covers start inclusive to end exclusive,
     * so an empty list gives start equal to end and no rows.
     */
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
    private RecyclerListView listView;
    private Adapter adapter;
    private ContextProgressView progressView;

    /**
     * allProfiles holds the pages loaded by callGetFollowers; selectedProfiles holds profile ids
     * rather than objects, so a profile's selection holds across reloaded objects;
     * initialFriendsList is a copy of selectedProfiles taken after each page arrives.
     */
    private final ArrayList<RubinoProfileObject> allProfiles = new ArrayList<>();
    private final Set<String> selectedProfiles = new HashSet<>();
    private final Set<String> initialFriendsList = new HashSet<>();
    /**
     * suggested is filled by searches with empty text, searchResult by searches with text, and
     * searchResultSelected by profiles checked while searching, newest first.
     */
    private final ArrayList<RubinoProfileObject> suggested = new ArrayList<>();
    private final ArrayList<RubinoProfileObject> searchResult = new ArrayList<>();
    private final ArrayList<RubinoProfileObject> searchResultSelected = new ArrayList<>();

    private int GET_PROFILE_LIMIT = 30;
    /**
     * Id returned by the last searchProfileToSetAdmin call in callSearchProfiles, kept so
     * cancelSearch can cancel that request; set to -1 once cancelled.
     */
    private int lastSearchID;
    /**
     * Paging state: hasContinue and startId drive callGetFollowers, searchHasContinue and
     * searchStartId drive callSearchProfiles; a null or empty start id means the next response
     * replaces its list instead of appending to it.
     */
    private boolean hasContinue = true;
    private boolean searchHasContinue;
    private String startId, searchStartId;
    /**
     * isLoading shows a single loading row in place of every list section; searching is set by
     * SearchView.updateCancelView and switches updateRows between the search layout and the
     * default layout.
     */
    private boolean isLoading;
    private String lastSearch;
    /**
     * Text saved by search() and read when the debounced runnable fires, so the runnable searches
     * the latest text rather than the text at scheduling time.
     */
    private String searchText;
    private boolean searching;
    /**
     * When false, the Done bar is not added, profile cells get no check box and a tap acts on a
     * single profile.
     */
    private boolean isMultiSelect = false;
    /**
     * Compared with NewRubinoProfileListActivity.adminType and messageReceiverType to pick the
     * title, the hint text, the ProfileUsageEnum sent with every search and the action taken on a
     * tap.
     */
    private int type;

    public RubinoSelectAdminListActivity(int type) {
        super();
        this.type = type;
    }

    /**
     * Builds the action bar, a full-screen list and the optional Done bar, then lays out the first
     * rows and starts loading; the adapter is assigned before updateRows runs, so its notify call
     * reaches the list.
     */
    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setAllowOverlayTitle(true);

        if (type == NewRubinoProfileListActivity.adminType) {
            actionBar.setTitle(LocaleController.getString(R.string.SetAdmin));
        } else {
            actionBar.setTitle(LocaleController.getString(R.string.rubino_select_message_receiver));
        }
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only item id -1 is handled, and it closes the fragment; other ids are ignored.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        this.fragmentView = fragmentView;

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        // In multi-select the bottom padding is 64dp, matching the Done bar: a 48dp button plus
        // 8dp margins above and below, so the last row can scroll clear of it;
        // setClipToPadding(false) lets rows draw into that padding while scrolling.
        listView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(isMultiSelect ? 64 : 4));
        listView.setAdapter(adapter = new Adapter());
        listView.setClipToPadding(false);
        fragmentView.addView(listView, LayoutHelper.createFrame(-1, -1));


        FrameLayout bottomSheetView = new FrameLayout(context);
        bottomSheetView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        TextView btnDone = ViewHelper.createTextViewRubino(context, 16, Color.WHITE, false);
        btnDone.setGravity(Gravity.CENTER);
        btnDone.setText(LocaleController.getString(R.string.Done));

        progressView = new ContextProgressView(context, 1);

        // The click shows the spinner in place of the label for 1000 ms, then restores the label
        // and closes the fragment; the text is blanked so the centred spinner is not drawn over
        // it.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressView.setVisibility(View.VISIBLE);
                btnDone.setText("");

                AndroidUtilities.runOnUIThread(() -> {
                    progressView.setVisibility(View.GONE);
                    btnDone.setText(LocaleController.getString(R.string.Done));
                    finishFragment();

                }, 1000);
            }
        });

        btnDone.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
        bottomSheetView.addView(btnDone, LayoutHelper.createFrame(-1, 48, Gravity.CENTER, 8, 8, 8, 8));
        // progressView is added after btnDone so it draws on top of the button; it starts hidden.
        bottomSheetView.addView(progressView, LayoutHelper.createFrame(48, 48, Gravity.CENTER));
        progressView.setVisibility(View.GONE);

        if (isMultiSelect) {
            fragmentView.addView(bottomSheetView, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM));
        }

        // updateRows runs before the load so the hint and search rows show at once;
        // callGetFollowers fills allProfiles asynchronously and rebuilds the rows again.
        updateRows();

        callGetFollowers();

        return fragmentView;
    }


    /**
     * Loads the next page of profiles with no search text, starting from startId, and does nothing
     * once the server has reported no more pages. On a refresh (no start id) the ids of the old
     * list are dropped from the selection before the list is cleared, so only the new pages stay
     * selected. Errors are ignored and leave all state unchanged.
     */
    private void callGetFollowers() {
        if (!hasContinue)
            return;

        // isRefresh is captured before the request, since startId is overwritten when the response
        // arrives.
        boolean isRefresh = startId == null || startId.isEmpty();

        // Search text is null here; only startId and the usage chosen from type vary between
        // calls.
        getRubinoCore().searchProfileToSetAdmin(null, startId, type == NewRubinoProfileListActivity.messageReceiverType ? ProfileUsageEnum.MessageReceiver : ProfileUsageEnum.AddAdmin, compositeDisposable, new LoadListener<SearchProfileOutput>() {
            @Override
            public void onDidLoad(SearchProfileOutput result) {
                if (isRefresh) {
                    for (RubinoProfileObject profileObject : allProfiles)
                        selectedProfiles.remove(profileObject.getId());
                    allProfiles.clear();
                }

                // The loop adds the ids of all of allProfiles, not just this page, so ids of
                // earlier pages are put back into the selection on every page.
                if (result.getProfiles() != null) {
                    allProfiles.addAll(result.getProfiles());
                    for (RubinoProfileObject profileObject : allProfiles)
                        selectedProfiles.add(profileObject.getId());
                }
                // initialFriendsList is reset to a copy of the selection after every page,
                // including an empty one.
                initialFriendsList.clear();
                initialFriendsList.addAll(selectedProfiles);

                // A null has_continue counts as false, so paging stops unless the server says
                // otherwise.
                hasContinue = Boolean.TRUE.equals(result.getHas_continue());
                startId = result.getNext_start_id();
                updateRows();
            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    /**
     * Runs a search for text, paging with searchStartId. A change of text resets paging; when the
     * same text has no more pages it only clears the loading row and returns. Null or empty text
     * fills suggested, other text fills searchResult; a first page replaces the list, later pages
     * append. Example: searching "ab" after "a" resets searchStartId to null, so the "ab" results
     * replace those of "a".
     */
    private void callSearchProfiles(String text) {
        if (!Objects.equals(text, lastSearch)) {
            searchStartId = null;
            searchHasContinue = true;
        }
        if (!searchHasContinue) {
            isLoading = false;
            updateRows();
            return;
        }
        lastSearch = text;
        // Both flags are captured before the call so the callback files the response under the
        // text and page it was requested for.
        boolean isSuggested = text == null || text.isEmpty();
        boolean isRefresh = searchStartId == null || searchStartId.isEmpty();

        // cancelSearch removes any pending debounced search and asks the core to cancel the
        // request still in flight before this one is sent; it also clears isLoading and rebuilds
        // rows.
        cancelSearch();

        lastSearchID = getRubinoCore().searchProfileToSetAdmin(text, searchStartId, type == NewRubinoProfileListActivity.messageReceiverType ? ProfileUsageEnum.MessageReceiver : ProfileUsageEnum.AddAdmin, compositeDisposable, new LoadListener<SearchProfileOutput>() {
            @Override
            public void onDidLoad(SearchProfileOutput result) {
                isLoading = false;
                // A null result clears loading but leaves lists and paging untouched and does not
                // rebuild the rows.
                if (result == null) {
                    return;
                }
                if (isSuggested) {
                    if (isRefresh)
                        suggested.clear();
                    if (result.getProfiles() != null)
                        suggested.addAll(result.getProfiles());
                } else {
                    if (isRefresh)
                        searchResult.clear();
                    if (result.getProfiles() != null)
                        searchResult.addAll(result.getProfiles());
                }
                searchHasContinue = Boolean.TRUE.equals(result.getHas_continue());
                searchStartId = result.getNext_start_id();

                updateRows();
            }

            @Override
            public void onError(Exception e) {
                // On error only the loading row is removed; lists and paging keep their previous
                // values, so the same page is requested again on the next search for this text.
                isLoading = false;
                updateRows();
            }
        });

    }

    /**
     * While shown, the window is set not to resize for the keyboard; onPause restores resize mode
     * for whatever is shown next.
     */
    @Override
    public void onResume() {
        super.onResume();
        AndroidUtilities.requestAdjustNothing(getParentActivity(), classGuid);
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        // Once fully opened, swipe-down is turned off and swipe-back on, before the base class
        // handles the transition.
        if (isOpen) {
            swipeDownEnabled = false;
            swipeBackEnabled = true;
        }
        super.onTransitionAnimationEnd(isOpen, backward);
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
    }

    /**
     * Row view for the search row: a rounded field with a search icon and a clear button, and a
     * Cancel label shown at the left while in the search state. Typing drives search() in the
     * enclosing fragment; Cancel and the clear button reset it.
     */
    private class SearchView extends FrameLayout {
        private TextView textViewCancel;
        private FrameLayout container;
        private final EditTextBoldCursor searchField;
        private final ImageView clearButton;

        public SearchView(Context context) {
            super(context);
            textViewCancel = ViewHelper.createTextViewBlack(context, 14, false);
            textViewCancel.setText(LocaleController.getString(R.string.rubinoActionCancel));
            textViewCancel.setGravity(Gravity.CENTER);
            this.addView(textViewCancel, LayoutHelper.createFrame(48, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));

            container = new FrameLayout(context);
            this.addView(container, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 0, 8, 0));
            container.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_graySection)));
            container.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));

            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_ab_search);
            imageView.setColorFilter(Theme.getColor(Theme.key_dialogTextGray3), PorterDuff.Mode.MULTIPLY);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            container.addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | (isLayoutRtl() ? Gravity.RIGHT : Gravity.LEFT)));

            // The field reports a width at least as wide as its measure spec allows, plus 3dp, so
            // it never measures narrower than its slot.
            searchField = new EditTextBoldCursor(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    setMeasuredDimension(Math.max(MeasureSpec.getSize(widthMeasureSpec), getMeasuredWidth()) + AndroidUtilities.dp(3), getMeasuredHeight());
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    boolean result = super.onTouchEvent(event);
                    // re-request focus when the tap did not bring up the keyboard
                    if (event.getAction() == MotionEvent.ACTION_UP && !AndroidUtilities.showKeyboard(this)) {
                        clearFocus();
                        requestFocus();
                    }
                    return result;
                }
            };
            searchField.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            searchField.setScrollContainer(false);
            searchField.setCursorWidth(1.5f);
            searchField.setCursorColor(Theme.getColor(Theme.key_dialogTextGray3));
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            searchField.setHintTextColor(Theme.getColor(Theme.key_dialogTextGray3));
            searchField.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            searchField.setSingleLine(true);
            if (LocaleController.isRTL) searchField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            searchField.setBackgroundResource(0);
            searchField.setPadding(0, 0, AndroidUtilities.dp(2), 0);
            searchField.setInputType(searchField.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Below Android M the text selection action mode is blocked: returning false from
            // onCreateActionMode stops the mode from starting, so no copy and paste bar opens over
            // the field.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                searchField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }
                });
            }
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Hides the keyboard on release of the Search key or press of Enter; returning
                    // false lets the default editor action run as well.
                    if (event != null && ((event.getAction() == 1 && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        AndroidUtilities.hideKeyboard(searchField);
                    }
                    return false;
                }
            });
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkClearButton();
                    // enter the search state before the first typed text is searched
                    if (s.length() > 0) {
                        updateCancelView(true);
                    }
                    // Every change, including clearing to empty, goes through search(); in the
                    // search state empty text leads to a suggestion search, outside it only the
                    // rows are rebuilt.
                    search(String.valueOf(s));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            searchField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
            searchField.setTextIsSelectable(false);
            searchField.setHighlightColor(Theme.getColor(Theme.key_chat_inTextSelectionHighlight));
            searchField.setHandlesColor(Theme.getColor(Theme.key_chat_TextSelectionCursor));
            searchField.setHint(LocaleController.getString("Search", R.string.Search));
            setContentDescription(LocaleController.getString("Search", R.string.Search));
            searchField.setTypeface(Theme.getRubinoTypeFaceMedium());

            // Side margins leave room for the 24dp search icon on one side and the clear button on
            // the other, swapped for right-to-left layouts.
            container.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, isLayoutRtl() ? 32 : 36, 0, isLayoutRtl() ? 36 : 32, 0));

            clearButton = new ImageView(context);
            clearButton.setImageResource(R.drawable.ic_close_white);
            clearButton.setColorFilter(Theme.getColor(Theme.key_dialogTextGray3), PorterDuff.Mode.MULTIPLY);
            // Clearing empties searchResult and forgets lastSearch, then empties the field; the
            // resulting text change runs search("") while still in the search state, so
            // suggestions are requested after the debounce.
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchResult.clear();
                    lastSearch = null;
                    searchField.setText(null);
                }
            });
            container.addView(clearButton, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | (isLayoutRtl() ? Gravity.LEFT : Gravity.RIGHT)));

            // Sets the starting state: clear button hidden for the empty field, and Cancel hidden
            // with the container at its normal margin, which also turns searching off.
            checkClearButton();

            updateCancelView(false);

            // Second watcher that enters the search state after any change that leaves text in the
            // field; updateCancelView(true) does nothing when Cancel is already visible.
            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        updateCancelView(true);
                    }
                }
            });


            // Order matters: searching is turned off before the field is emptied, so the text
            // change that follows only rebuilds the rows and does not schedule a new search.
            textViewCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSearch();
                    updateCancelView(false);
                    searchField.setText("");
                }
            });

        }

        /**
         * The clear button is shown only while the field holds text.
         */
        private void checkClearButton() {
            if (TextUtils.isEmpty(searchField.getText())) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * true enters the search state once: it sets searching, shows Cancel and widens the
         * container's left margin to 56dp so Cancel fits; repeated calls while Cancel is visible
         * change nothing. false always leaves the search state, hides Cancel with INVISIBLE and
         * restores the 8dp margin; the change shows on the next layout pass.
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
     * Removes any pending debounced search and cancels the in-flight request, then drops the
     * loading row; with nothing pending it still clears isLoading and rebuilds the rows.
     */
    public void cancelSearch() {
        AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        searchRunnable = null;
        // lastSearchID becomes -1 after a cancel, so a given request is cancelled at most once
        // from here.
        if (lastSearchID >= 0) {
            getRubinoCore().cancelRequest(lastSearchID);
            lastSearchID = -1;
        }
        isLoading = false;
        updateRows();
    }

    private Runnable searchRunnable = null;

    /**
     * Debounces typing: each call replaces the pending search with one that runs 500 ms later with
     * the latest text, showing the loading row meanwhile. Outside the search state nothing is
     * scheduled and the rows are rebuilt from the current lists. Example: typing "a" then "ab" 200
     * ms apart sends one request, for "ab", 500 ms after the second key.
     */
    private void search(String text) {
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        // isLoading is cleared first so that a call outside the search state never leaves the
        // loading row visible.
        isLoading = false;
        if (searching) {
            isLoading = true;
            searchText = text;
            updateRows();
            // The runnable is kept in searchRunnable so the next keystroke or cancelSearch can
            // remove it before it runs.
            AndroidUtilities.runOnUIThread(searchRunnable = new Runnable() {
                @Override
                public void run() {
                    callSearchProfiles(searchText);
                }
            }, 500);

        } else {
            updateRows();
        }

    }

    /**
     * Recomputes every row position from the current state, then tells the adapter the whole list
     * changed. The hint row is always 0 and the search row 1. Loading shows only a loading row;
     * searching shows only search results; otherwise come the count row (only with a selection),
     * the loaded profiles, profiles checked during search, and titled suggestions. Example: not
     * searching, 3 selected, 3 loaded and 2 suggested gives count 2, profiles 3 to 5 (end 6),
     * title 6, suggestions 7 and 8 (end 9), rowCount 9.
     */
    private void updateRows() {
        // Every section is reset to -1 first so a section left out in this pass keeps no stale
        // positions from the previous one.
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

        rowCount = 0;
        hintRow = rowCount++;
        searchRow = rowCount++;
        if (isLoading) {
            loadingRow = rowCount++;
        } else {
            if (searching) {
                if (searchResult.size() > 0) {
                    searchStartRow = rowCount;
                    // The compound assignment advances rowCount and stores that same value as the
                    // exclusive end; with 4 results searchStartRow is 2 and both searchEndRow and
                    // rowCount are 6.
                    searchEndRow = rowCount += searchResult.size();
                }
            } else {
                if (getTotalCount() > 0) {
                    closeFriendCountRow = rowCount++;
                }
                // The loaded-profile range is set even when allProfiles is empty; start then
                // equals end and it covers no rows.
                closeFriendStartRow = rowCount;
                closeFriendEndRow = rowCount += allProfiles.size();

                // Profiles checked during a search keep their own section after leaving it, placed
                // between the loaded profiles and the suggestions.
                if (searchResultSelected.size() > 0) {
                    searchResultSelectedStartRow = rowCount;
                    this.searchResultSelectedEndRow = rowCount += searchResultSelected.size();
                }

                if (suggested.size() > 0) {
                    suggestedTitleRow = rowCount++;
                    suggestedStartRow = rowCount;
                    suggestedEndRow = rowCount += suggested.size();

                }
            }
        }

        // adapter is null until createView assigns it, so earlier calls only update the row
        // fields.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The count is the size of the id selection set, not of any displayed list.
     */
    private int getTotalCount() {
        return selectedProfiles.size();
    }

    /**
     * Rewrites the count row's text on the attached child views only, without a rebind, so a check
     * or uncheck does not refresh the whole list; if the count row is off screen nothing changes
     * here and the next bind shows the right number.
     */
    private void updateCloseFriendCount() {
        for (int a = 0, N = listView.getChildCount(); a < N; a++) {
            View child = listView.getChildAt(a);
            if (!(child instanceof TextSettingsCell))
                continue;
            TextSettingsCell textCell = (TextSettingsCell) listView.getChildAt(a);
            int position = listView.getChildAdapterPosition(textCell);
            if (position == closeFriendCountRow) {
                String friendsCount = getTotalCount() + "";
                if (LocaleController.isRTL) {
                    friendsCount = NumberUtils.toPersian(friendsCount);
                }
                // The clear label appears only while something is selected; otherwise the value is
                // null.
                String value = getTotalCount() > 0 ? LocaleController.getString(R.string.ClearButton) : null;
                textCell.setTextAndValue(LocaleController.formatString(R.string.rubinoTagNumbers, friendsCount), value, false);
            }
        }
    }


    /**
     * View types are 0 hint, 1 search view, 2 loading, 3 profile cell and 4 text row (count or
     * suggestion title); positions map to them through the row fields set by updateRows.
     */
    private class Adapter extends RecyclerListView.SelectionAdapter {

        /**
         * No row is enabled for the list's own selection; profile taps are handled by each cell's
         * SelectedListener.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;

            if (viewType == 1) {
                view = new SearchView(getContext());
            } else if (viewType == 0) {
                view = new TextView(getContext());
                // For admins the hint is formatted with the argument 3, shown in Persian numerals
                // in right-to-left locales; this replaces the unformatted text set just before.
                if (type == NewRubinoProfileListActivity.adminType) {
                    ((TextView) view).setText(LocaleController.getString("SetAdminInfo", R.string.SetAdminInfo));
                    if (LocaleController.isRTL)
                        ((TextView) view).setText(NumberUtils.toPersian(LocaleController.formatString("SetAdminInfo", R.string.SetAdminInfo, 3)));
                    else
                        ((TextView) view).setText(LocaleController.formatString("SetAdminInfo", R.string.SetAdminInfo, 3));
                } else if (type == NewRubinoProfileListActivity.messageReceiverType) {
                    ((TextView) view).setText(LocaleController.getString("rubino_select_message_receiver_description", R.string.rubino_select_message_receiver_description));
                }
                ((TextView) view).setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
                ((TextView) view).setTypeface(Theme.getRubinoTypeFaceRegular());
                ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                view.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
            } else if (viewType == 4) {
                view = new TextSettingsCell(getContext());
                view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            } else if (viewType == 2) {
                view = new RubinoSearchLoadingOrEmptyCell(getContext(), false);
                ((RubinoSearchLoadingOrEmptyCell) view).setText(LocaleController.getString("RubinoSearching", R.string.RubinoSearching));
            } else if (viewType == 3) {
                // Each profile cell's listener ignores null profiles and ones not enabled for
                // admin or receiver use.
                RubinoProfileCell rubinoProfileCell = new RubinoProfileCell(getContext(), true);
                rubinoProfileCell.setHasCheckBox(isMultiSelect);
                rubinoProfileCell.setSelectedListener(new RubinoProfileCell.SelectedListener() {
                    @Override
                    public void onItemSelected(RubinoProfileObject profile, boolean isSelected) {
                        if (profile == null) return;

                        if (!profile.isEnableForAdminOrReceiver()) return;

                        // Checking adds the id; during search the profile is also put first in
                        // searchResultSelected and dropped from suggested, then rows are rebuilt,
                        // otherwise only the count text is refreshed. Unchecking removes the id
                        // and rebuilds rows only if the profile was in searchResultSelected.
                        if (isMultiSelect) {
                            if (isSelected) {
                                selectedProfiles.add(profile.getId());
                                if (searching) {
                                    searchResultSelected.add(0, profile);
                                    suggested.remove(profile);
                                    updateRows();
                                } else {
                                    updateCloseFriendCount();
                                }
                            } else {
                                selectedProfiles.remove(profile.getId());
                                if (searchResultSelected.remove(profile)) {
                                    updateRows();
                                } else {
                                    updateCloseFriendCount();
                                }
                            }
                        } else {
                            // In single select a tap opens RubinoAdminAccessActivity for the admin
                            // type or saves the profile as message receiver for the receiver type.
                            if (type == NewRubinoProfileListActivity.adminType) {
                                presentFragment(new RubinoAdminAccessActivity(profile, false));
                            } else if (type == NewRubinoProfileListActivity.messageReceiverType) {
                                updateProfileSetting(profile);
                            }
                        }
                    }

                    @Override
                    public void onItemDeleted(RubinoProfileObject profile) {

                    }

                    @Override
                    public void onMessageOwnerActionSelected(RubinoProfileObject profile, MessageOwnerActionEnum action) {

                    }
                });
                view = rubinoProfileCell;
            }

            if (view != null) {
                // Every created row spans the list width and wraps its content height.
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Profile rows pick their list by range; a position in none of the first three ranges
            // is taken as a suggestion. Only search results pass the enabled flag to the cell.
            if (holder.getItemViewType() == 3) {
                RubinoProfileCell cell = (RubinoProfileCell) holder.itemView;
                if (position >= closeFriendStartRow && position < closeFriendEndRow) {
                    cell.setProfile(allProfiles.get(position - closeFriendStartRow), 0);
                } else if (position >= searchResultSelectedStartRow && position < searchResultSelectedEndRow) {
                    cell.setProfile(searchResultSelected.get(position - searchResultSelectedStartRow), 2);
                } else if (position >= searchStartRow && position < searchEndRow) {
                    RubinoProfileObject profile = searchResult.get(position - searchStartRow);
                    cell.setProfile(profile, 0, profile.isEnableForAdminOrReceiver());
                } else {
                    cell.setProfile(suggested.get(position - suggestedStartRow), 0);
                }
                // The check box is set from selectedProfiles on every bind, since a recycled cell
                // would otherwise keep the state of its previous profile.
                if (isMultiSelect) {
                    cell.checkBox.setChecked(selectedProfiles.contains(cell.currentProfile.getId()), false);
                }
            } else if (holder.getItemViewType() == 4) {
                TextSettingsCell cell = (TextSettingsCell) holder.itemView;
                // Every text row gets a value click listener that clears the whole selection and
                // rebuilds rows; the count row sets the same listener again when it has a
                // selection.
                cell.getValueTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedProfiles.clear();
                        updateRows();
                    }
                });
                if (position == suggestedTitleRow) {
                    cell.setText(LocaleController.getString(R.string.rubinoSuggestedProfiles), false);
                } else if (position == closeFriendCountRow) {
                    // Digits of the count are converted to Persian numerals in right-to-left
                    // locales, as in updateCloseFriendCount.
                    String text = getTotalCount() + "";
                    if (LocaleController.isRTL) {
                        text = NumberUtils.toPersian(text);
                    }
                    String value = getTotalCount() > 0 ? LocaleController.getString(R.string.ClearButton) : null;
                    if (getTotalCount() > 0) {
                        cell.getValueTextView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedProfiles.clear();
                                updateRows();
                            }
                        });
                    }
                    cell.setTextAndValue(LocaleController.formatString(R.string.rubinoTagNumbers, text), value, false);


                    // With no selection the count row is given match-parent height, otherwise it
                    // wraps its content.
                    if (getTotalCount() == 0)
                        cell.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    else
                        cell.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Checks run in order and the -1 of an absent row or range never matches a position,
            // so each position maps to one type; a position outside all rows falls back to the
            // base adapter's type.
            if (position == hintRow) {
                return 0;
            } else if (position == searchRow) {
                return 1;
            } else if (position == loadingRow) {
                return 2;
            } else if (position >= closeFriendStartRow && position < closeFriendEndRow) {
                return 3;
            } else if (position >= searchStartRow && position < searchEndRow) {
                return 3;
            } else if (position >= searchResultSelectedStartRow && position < searchResultSelectedEndRow) {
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
     * True only when the locale is right-to-left and the fragment's rtlLayout flag is also set;
     * used to mirror the search icon, clear button and field margins.
     */
    private boolean isLayoutRtl() {
        return LocaleController.isRTL && rtlLayout;
    }

    /**
     * Saves profile as the message receiver: the settings map holds its id under
     * message_receiver_profile_id, or an empty string when profile is null, and updated_parameters
     * names only that key, so the request sets that single setting. Success closes the fragment;
     * failure shows an error toast and keeps it open.
     */
    private void updateProfileSetting(RubinoProfileObject profile) {
        SetProfileSettingInput setProfileSettingInput = new SetProfileSettingInput();

        Map<ProfileSettingKeysEnum, Object> settings = new HashMap<>();
        if (profile == null) {
            settings.put(ProfileSettingKeysEnum.message_receiver_profile_id, "");
        } else {
            settings.put(ProfileSettingKeysEnum.message_receiver_profile_id, profile.getId());
        }
        setProfileSettingInput.setSettings(settings);

        Set<ProfileSettingKeysEnum> updateSettings = new HashSet<>();
        updateSettings.add(ProfileSettingKeysEnum.message_receiver_profile_id);
        setProfileSettingInput.setUpdated_parameters(updateSettings);

        getRubinoCore().setProfileSetting(setProfileSettingInput, new LoadListener<GetProfileSettingOutput>() {
            @Override
            public void onDidLoad(GetProfileSettingOutput result) {
                finishFragment();
            }

            @Override
            public void onError(Exception e) {
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_save_profile_setting));
            }
        });
    }
}
