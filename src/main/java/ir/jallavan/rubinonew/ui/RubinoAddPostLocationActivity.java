/*
 * Shows a search field over a list of places and hands the chosen one to a listener. Keystrokes go
 * through scheduleSearch, which waits SEARCH_DELAY before calling search, and search keeps at most
 * one request open through requestId. Results replace the shared locations list, which the
 * adapter, the empty message and the click handler all read. createView must run before any
 * search, because the result callback uses the adapter and emptyView it builds.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

import java.util.ArrayList;

import app.rbmain.a.R;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoLocationObject;
import ir.jallavan.rubinonew.model.api.SearchLocationOutput;

/**
 * Picks the location of a new or edited post. The user types a place; after a short pause the
 * typed text is searched (RubinoCore.getLocations, usage AddPost) and the found places are
 * listed. Tapping one hands it to the listener and closes the screen.
 */
public class RubinoAddPostLocationActivity extends BaseFragment {

    public interface SelectedListener {
        void onLocationSelected(RubinoLocationObject item);
    }

    /**
     * Milliseconds of quiet typing before a search starts; each new keystroke restarts this wait.
     */
    private static final long SEARCH_DELAY = 500;

    private final SelectedListener listener;
    /**
     * The only source for the rows: the adapter counts and binds from it, the click handler
     * indexes it, and only onDidLoad refills it.
     */
    private final ArrayList<RubinoLocationObject> locations = new ArrayList<>();
    private ListAdapter adapter;
    private TextView emptyView;
    /**
     * Id of the open getLocations request, or 0 when none is open; search cancels a non-zero one
     * before starting another.
     */
    private int requestId;
    /**
     * The pending delayed search, or null once it has run or been cancelled.
     */
    private Runnable searchRunnable;

    /**
     * The listener may be null; a tap then only closes the screen.
     */
    public RubinoAddPostLocationActivity(SelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setTitle(LocaleController.getString(R.string.rubinoLocation));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only a back button is set up here, so the id -1 branch is the only one that
                // acts, and it closes the screen.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = layout;

        EditTextBoldCursor searchField = new EditTextBoldCursor(context);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchField.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteValueText));
        searchField.setHint(LocaleController.getString(R.string.rubinoSearch));
        searchField.setSingleLine(true);
        searchField.setBackground(null);
        searchField.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scheduleSearch(s.toString().trim());
            }
        });
        layout.addView(searchField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));

        // The list and the empty message fill the same area of this frame, so the message appears
        // in place of an empty list.
        FrameLayout listContainer = new FrameLayout(context);
        layout.addView(listContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        RecyclerListView listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setAdapter(adapter = new ListAdapter(context));
        listView.setOnItemClickListener((view, position) -> {
            // Positions outside the current list are ignored rather than indexed.
            if (position < 0 || position >= locations.size()) {
                return;
            }
            if (listener != null) {
                listener.onLocationSelected(locations.get(position));
            }
            finishFragment();
        });
        listContainer.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        emptyView = new TextView(context);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteValueText));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        listContainer.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // Loads the results for an empty query at once, without the typing delay.
        search("");
        return fragmentView;
    }

    private void scheduleSearch(String text) {
        // Cancelling the earlier runnable makes this a debounce: typing a, ab, abc within 500 ms
        // runs only search("abc"), 500 ms after the last key.
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        AndroidUtilities.runOnUIThread(searchRunnable = () -> {
            // Clearing the field first means onFragmentDestroy will not try to cancel a search
            // that already ran.
            searchRunnable = null;
            search(text);
        }, SEARCH_DELAY);
    }

    /** An empty text asks for the places the server suggests without a query. */
    private void search(String text) {
        // Cancels the previous request so at most one search is open at a time.
        if (requestId > 0) {
            getRubinoCore().cancelRequest(requestId);
        }
        requestId = getRubinoCore().getLocations(compositeDisposable, getRubinoCore().getMyCurrentProfileId(), text.isEmpty() ? null : text, null, new LoadListener<SearchLocationOutput>() {
            @Override
            public void onDidLoad(SearchLocationOutput output) {
                // Marks no request open, so the next search does not cancel a finished one.
                requestId = 0;
                // Results replace the list rather than extend it; a null output or null location
                // list leaves it empty.
                locations.clear();
                if (output != null && output.getLocations() != null) {
                    locations.addAll(output.getLocations());
                }
                adapter.notifyDataSetChanged();
                // The searched text replaces $arg1 in quotes: searching cafe shows "cafe", and the
                // first, empty query shows just two quote marks.
                emptyView.setText(LocaleController.getString(R.string.rubinoSearchNoResult).replace("$arg1", "\"" + text + "\""));
                emptyView.setVisibility(locations.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Exception e) {
                // On error only the request id is reset; the rows and the empty message keep their
                // earlier state.
                requestId = 0;
            }
        });
    }

    @Override
    public void onFragmentDestroy() {
        // Drops a search still waiting on the timer so it does not run after the screen is gone.
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        super.onFragmentDestroy();
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextSettingsCell cell = new TextSettingsCell(context);
            cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row except the last draws a divider, so with three places rows 0 and 1 get one
            // and row 2 does not.
            RubinoLocationObject location = locations.get(position);
            ((TextSettingsCell) holder.itemView).setText(location.getTitle(), position != locations.size() - 1);
        }
    }
}
