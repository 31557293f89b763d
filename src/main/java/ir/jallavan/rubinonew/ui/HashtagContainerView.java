/*
 * Shows a dropdown of hashtag suggestions for the word being typed and hands the chosen one back
 * to its owner. The owner calls searchForHashtag with the text and the cursor offset. It walks
 * back to a '#', remembers where that token starts and how long it is, and starts a server search
 * that fills hashTags. The adapter reads hashTags and isLoading to show either one loading row or
 * one row per hashtag. A row tap sends the remembered span and the hashtag text to
 * Delegate.replaceText, and each new search replaces the single request held in the caller's
 * CompositeDisposable.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.model.InstaGetHashTagsOutput;
import ir.velsavan.iptv.model.InstaGetListInput;
import ir.velsavan.iptv.model.InstaHashTagObject;
import ir.velsavan.iptv.model.MessangerOutput;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.LoadingCell;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

public class HashtagContainerView extends FrameLayout {

    /**
     * Owned by the caller, so disposing it also ends the live search; remove() is used here to
     * drop and dispose a request that is no longer wanted.
     */
    private final CompositeDisposable compositeDisposable;
    private RecyclerListView listView;
    /**
     * Cleared when a search starts and filled only by that search's callback; the adapter and the
     * click handler both index into it directly.
     */
    public ArrayList<InstaHashTagObject> hashTags = new ArrayList<>();
    private final int currentAccount;
    private ListAdapter listAdapter;
    /**
     * While true, the adapter shows a single loading row instead of hashtags and row taps are
     * ignored.
     */
    private boolean isLoading = false;
    /**
     * The request now running, kept so that the next search or an empty query can cancel it.
     */
    private DisposableObserver hashtagDisposable;
    private Delegate delegate;
    /**
     * Index of the '#' that starts the token under the cursor; together with resultLength it marks
     * the span the chosen hashtag replaces. Both drop to 0 whenever the view is hidden.
     */
    private int resultStartPosition;
    private int resultLength;

    public HashtagContainerView(@NonNull Context context, int currentAccount
            , CompositeDisposable compositeDisposable, Delegate delegate) {
        super(context);

        this.currentAccount = currentAccount;
        this.compositeDisposable = compositeDisposable;
        this.delegate = delegate;

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));

        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        listView.setBackground(Theme.createRoundRectDrawableWithBorder(0,
                Theme.getColor(Theme.key_windowBackgroundWhite),
                Theme.getColor(Theme.key_divider), AndroidUtilities.dp(1)));
        // Taps are ignored while loading, because the only row then is the loading cell, and
        // ignored outside hashTags. Otherwise the delegate is asked to replace the stored span
        // with the hashtag's getContentWithHashtag text.
        listView.setOnItemClickListener((view, position) -> {
            if (isLoading || delegate == null) {
                return;
            }
            if (position < 0 || position >= hashTags.size()) {
                return;
            }
            InstaHashTagObject hashTag = hashTags.get(position);
            delegate.replaceText(resultStartPosition, resultLength, hashTag.getContentWithHashtag());
        });

        addView(listView, LayoutHelper.createFrame(-1, -2));

        listAdapter.notifyDataSetChanged();
        // Starts hidden; searchForHashtag shows it once a '#' token with letters is found.
        setVisibility(GONE);
    }

    /**
     * Expects the full text and the cursor offset. Empty text hides the view and cancels any
     * request in flight.
     */
    public void searchForHashtag(CharSequence s, int start) {
        if (TextUtils.isEmpty(s)) {
            setVisibility(View.GONE);
            if (hashtagDisposable != null) {
                compositeDisposable.remove(hashtagDisposable);
            }
            return;
        }
        boolean found = false;
        // Moves to the character just before the cursor; s is never empty here after the check
        // above.
        if (s.length() > 0) {
            start--;
        }
        // Walk back from the cursor through the current word until a '#' is reached
        StringBuilder result = new StringBuilder();
        // Builds the token from right to left. Indices past the end of s are skipped, a space or
        // newline ends the scan with no match, and the first '#' reached ends it with a match.
        // Example: s = "hi #cat" and start = 7 collect 't', 'a', 'c' into "cat", then find '#' at
        // 3, giving resultStartPosition 3 and resultLength 4.
        for (int i = start; i >= 0; i--) {
            if (i >= s.length()) {
                continue;
            }
            if (s.charAt(i) == ' ' || s.charAt(i) == '\n') {
                break;
            }
            // Only a '#' is acted on inside this branch; any other character falls through and is
            // prepended below.
            if (i == 0 || s.charAt(i) == '#' || s.charAt(i - 1) == ' ' || s.charAt(i - 1) == '\n') {
                if (s.charAt(i) == '#') {
                    found = true;
                    resultStartPosition = i;
                    // The length counts the '#' plus the letters collected after it.
                    resultLength = result.length() + 1;
                    break;
                }
            }
            result.insert(0, s.charAt(i));
        }
        // A lone '#' gives an empty token, so the list is hidden instead of searching.
        if (found && result.length() > 0) {
            setVisibility(View.VISIBLE);
            searchHashtagsFromServer(result.toString());
        } else {
            setVisibility(View.GONE);
            if (hashtagDisposable != null) {
                compositeDisposable.remove(hashtagDisposable);
            }
        }
    }

    /**
     * Cancels the previous request, then clears the list and switches to loading so the adapter
     * shows only the spinner while waiting.
     */
    private void searchHashtagsFromServer(String searchingHashtag) {
        if (hashtagDisposable != null) {
            compositeDisposable.remove(hashtagDisposable);
        }
        hashTags.clear();
        isLoading = true;
        listAdapter.notifyDataSetChanged();

        InstaGetListInput instaGetListInput = new InstaGetListInput();
        instaGetListInput.content = searchingHashtag;
        // Asks for at most 50 hashtags per query.
        instaGetListInput.limit = 50;

        hashtagDisposable = ApiRequestMessangerRx.getInstance(currentAccount).rubinoSearchHashTag(instaGetListInput)
                .subscribeWith(new DisposableObserver<MessangerOutput<InstaGetHashTagsOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<InstaGetHashTagsOutput> output) {
                        // Results are appended to the list that was cleared when this request
                        // started. An empty result hides the dropdown, which also resets the
                        // stored span.
                        isLoading = false;
                        hashTags.addAll(output.data.hash_tags);
                        if (hashTags.isEmpty()) {
                            setVisibility(View.GONE);
                        } else {
                            setVisibility(View.VISIBLE);
                        }
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        setVisibility(View.GONE);
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(hashtagDisposable);
    }

    /**
     * Every hide, from any caller, clears the stored span so replaceText never receives an old
     * range; VISIBLE and INVISIBLE keep it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            resultStartPosition = 0;
            resultLength = 0;
        }
    }

    /**
     * Uses two view types, 0 for a hashtag row and 1 for the loading row, chosen by isLoading
     * alone.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 0:
                    view = new HashtagView(getContext());
                    break;
                case 1:
                default:
                    LoadingCell cell = new LoadingCell(getContext());
                    cell.setProgressColor(Theme.getColor(Theme.key_chats_message));
                    view = cell;
                    break;
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        /**
         * Only hashtag rows take data; the loading cell needs none.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    InstaHashTagObject hashTagObject = hashTags.get(position);
                    ((HashtagView) holder.itemView).setData(hashTagObject);
                case 1:
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // While loading, the list has just been cleared, so a single row stands in for it.
            return isLoading ? 1 : hashTags.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoading) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Row with the hashtag text on the start side and getText() on the end side; under RTL the two
     * sides swap.
     */
    private class HashtagView extends FrameLayout {

        private final TextView nameTextView;
        private final TextView countTextView;

        public HashtagView(Context context) {
            super(context);
            nameTextView = new TextView(getContext());
            nameTextView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));
            nameTextView.setMaxLines(1);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
            nameTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            nameTextView.setTextSize(14);
            addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT), 0, 0, 0, 0));

            countTextView = new TextView(getContext());
            countTextView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));
            countTextView.setMaxLines(1);
            countTextView.setEllipsize(TextUtils.TruncateAt.END);
            countTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
            countTextView.setTextColor(Theme.getColor(Theme.key_chats_message));
            countTextView.setTextSize(14);
            addView(countTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT), 0, 0, 0, 0));
        }

        /**
         * A null hashtag clears both texts, so a recycled row shows nothing from before.
         */
        public void setData(InstaHashTagObject hashTag) {
            if (hashTag == null) {
                nameTextView.setText(null);
                countTextView.setText(null);
            } else {
                nameTextView.setText(hashTag.getContentWithHashtag());
                countTextView.setText(hashTag.getText());
            }
        }
    }

    /**
     * Implemented by the text owner, which receives the start index and length of the typed '#'
     * token and the text to put in its place.
     */
    public interface Delegate {
        void replaceText(int resultStartPosition, int resultLength, String text);
    }

}
