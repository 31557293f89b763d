/*
 * Feeds a RecyclerListView with one row per SessionObject, each drawn by the inner AiSessionView
 * as a title plus a pin or session icon. The adapter keeps the current list and a copy of the
 * previous one, and the DiffUtil callback compares the two to animate updates. Typing a query
 * switches every count, bind and lookup to a separate list of matches. That list is filtered on a
 * background queue and published back on the UI thread. A single selected position is painted with
 * a faint highlight.
 */
package ir.jallavan.ai.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.jallavan.ai.model.SessionObject;

import java.util.ArrayList;
import java.util.Objects;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.Utilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

public class AiChatAdapter extends RecyclerListView.SelectionAdapter {

    /**
     * Full current list, replaced as a whole by updateItems.
     */
    private final ArrayList<SessionObject> items = new ArrayList<>();
    /**
     * Previous contents, kept only so the diff callback can compare old positions with new ones.
     */
    private final ArrayList<SessionObject> oldItems = new ArrayList<>();
    /**
     * Matches for the current query, written only on the UI thread by updateSearchResults.
     */
    private final ArrayList<SessionObject> searchResults = new ArrayList<>();
    private final Context mContext;
    private String query;
    private boolean isSearching;
    private Runnable searchRunnable;
    /**
     * A value of -1 means nothing is selected; setSelectedItem notifies only non-negative
     * positions.
     */
    private int selectedItemPosition = -1;

    public AiChatAdapter(Context context) {
        mContext = context;
    }

    public void searchInSessions(String query) {
        // Cancelling the pending filter lets only the latest query publish results.
        if (searchRunnable != null)
            Utilities.stageQueue.cancelRunnable(searchRunnable);
        // A null or empty query leaves search mode at once and shows the full list again.
        if (TextUtils.isEmpty(query)) {
            this.query = null;
            isSearching = false;
            searchResults.clear();
            notifyDataSetChanged();
            return;
        }
        this.query = query;
        isSearching = true;
        // Rows switch to searchResults right away, still holding the previous query's matches or
        // nothing, until the delayed filter replaces them.
        notifyDataSetChanged();
        // The filter starts 200 ms later on stageQueue. It works on a copy of the list and the
        // query taken now, and typing within that window replaces the pending run.
        final ArrayList<SessionObject> snapshot = new ArrayList<>(items);
        final String lowerQuery = query.toLowerCase();
        Utilities.stageQueue.postRunnable(searchRunnable = () -> {
            ArrayList<SessionObject> result = new ArrayList<>();
            for (SessionObject item : snapshot) {
                // Case-insensitive substring test on the trimmed title: "trip" matches " My Trip
                // ", but the query itself is not trimmed.
                if (item.title.trim().toLowerCase().contains(lowerQuery)) {
                    result.add(item);
                }
            }
            // The adapter's lists and notify calls are touched only on the UI thread, so the
            // result is handed back there.
            AndroidUtilities.runOnUIThread(() -> updateSearchResults(result));
        }, 200);
    }

    private void updateSearchResults(ArrayList<SessionObject> result) {
        searchResults.clear();
        // A null result just empties the matches.
        if (result != null) {
            searchResults.addAll(result);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AiSessionView view = new AiSessionView(mContext);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The 12 dp top margin spaces consecutive rows apart.
        layoutParams.setMargins(0, AndroidUtilities.dp(12), 0, 0);
        view.setLayoutParams(layoutParams);
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        // getItemViewType returns 1 for every position, so every row takes this branch.
        if (viewType == 1) {
            // The selection is a position in whichever list is shown, so it refers to a different
            // session once search mode changes.
            SessionObject sessionObject = isSearching ? searchResults.get(position) : items.get(position);
            ((AiSessionView) holder.itemView).setSession(sessionObject, position == selectedItemPosition);
        }
    }

    @Override
    public int getItemCount() {
        return isSearching ? searchResults.size() : items.size();
    }

    /**
     * preCallback runs after items is replaced but before any change notification.
     */
    public void updateItems(ArrayList<SessionObject> newItems, Runnable preCallback) {
        oldItems.clear();
        oldItems.addAll(items);
        items.clear();
        items.addAll(newItems);
        if (preCallback != null)
            preCallback.run();
        // While searching the rows are the search results: filter the new list again.
        if (isSearching) {
            searchInSessions(query);
            return;
        }
        // The diff is computed synchronously on the calling thread, then dispatched as insert,
        // remove, move and change events.
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(AiChatAdapter.this);
    }

    private final DiffUtil.Callback callback = new DiffUtil.Callback() {
        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return items.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows count as the same item when their session_id values are equal, even if they sit
            // at different positions.
            return Objects.equals(oldItems.get(oldItemPosition).session_id, items.get(newItemPosition).session_id);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Only the pin flag and title are compared, so a change to any other field does not
            // rebind the row.
            return oldItems.get(oldItemPosition).is_pinned == items.get(newItemPosition).is_pinned &&
                    Objects.equals(oldItems.get(oldItemPosition).title, items.get(newItemPosition).title);
        }
    };

    /**
     * Reads the shown list (the search results while searching) and returns null for an
     * out-of-range position.
     */
    public SessionObject getItem(int position) {
        ArrayList<SessionObject> shown = isSearching ? searchResults : items;
        if (position >= 0 && position < shown.size()) {
            return shown.get(position);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Both positions are notified so the highlight moves. For example, going from 2 to 5 rebinds
     * rows 2 and 5, and passing -1 just clears row 2.
     */
    public void setSelectedItem(int selectedItem) {
        int previouslySelectedPosition = this.selectedItemPosition;
        this.selectedItemPosition = selectedItem;
        if (previouslySelectedPosition >= 0) {
            notifyItemChanged(previouslySelectedPosition);
        }
        if (this.selectedItemPosition >= 0) {
            notifyItemChanged(this.selectedItemPosition);
        }
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public class AiSessionView extends FrameLayout {
        private final TextView titleTextView;
        private final ImageView icImageView;
        private SessionObject sessionObject;

        public AiSessionView(Context context) {
            super(context);
            setPadding(
                    AndroidUtilities.dp(16),
                    AndroidUtilities.dp(8),
                    AndroidUtilities.dp(16),
                    AndroidUtilities.dp(8));

            titleTextView = new TextView(context);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            titleTextView.setTextColor(Color.WHITE);
            titleTextView.setTypeface(Theme.getAiTypeFaceRegular());
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setMaxLines(1);
            // The title and the 24 dp icon both sit on the right. The title's 32 dp right margin
            // keeps it clear of the icon.
            addView(titleTextView, LayoutHelper.createFrame(
                    LayoutHelper.WRAP_CONTENT,
                    LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                    32, // dp margin left
                    0, // dp margin top
                    32, // margin right
                    0 // margin bottom
            ));

            icImageView = new ImageView(context);
            addView(icImageView, LayoutHelper.createFrame(
                    24, 24,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT
            ));
            // Multiply mode tints the icon drawable with a fixed grey.
            icImageView.setColorFilter(new PorterDuffColorFilter(
                    Color.parseColor("#969DAF"),
                    PorterDuff.Mode.MULTIPLY
            ));
        }

        private void setSession(SessionObject session, boolean selected) {
            sessionObject = session;
            titleTextView.setText(session.title);
            // Pinned sessions get the pin drawable; all others get the plain session drawable.
            if (session.is_pinned) {
                icImageView.setImageResource(R.drawable.ic_ai_pin);
            } else {
                icImageView.setImageResource(R.drawable.ic_ai_session);
            }
            if (selected) {
                // A translucent white overlay marks the selected row, and 0 resets it to
                // transparent because recycled views keep old backgrounds.
                setBackgroundColor(Color.parseColor("#0DFFFFFF"));
            } else {
                setBackgroundColor(0);
            }
        }

        /**
         * Returns the session last bound, or null before the first setSession call.
         */
        public SessionObject getSessionObject() {
            return sessionObject;
        }
    }

}
