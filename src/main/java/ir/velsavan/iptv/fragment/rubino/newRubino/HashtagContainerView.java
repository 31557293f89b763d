/*
 * Shows a dropdown of hashtag suggestions for the tag being typed after a '#'. The host calls
 * searchForHashtag with the text and the cursor position. It finds the tag, remembers the span to
 * replace, and asks the server for matching tags through an Rx request kept in the shared
 * CompositeDisposable. While the request is pending, the list shows a single loading row; results
 * then fill hashTags, and a tap hands the chosen tag and the remembered span back through
 * Delegate.replaceText. Hiding the view clears that span.
 */
package ir.velsavan.iptv.fragment.rubino.newRubino;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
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
    private final int currentAccount;
    private final CompositeDisposable compositeDisposable;
    /**
     * Current suggestions, read by both the adapter and the click listener; cleared when each
     * search starts and filled by its response.
     */
    public ArrayList<InstaHashTagObject> hashTags = new ArrayList<>();
    private ListAdapter listAdapter;
    /**
     * Index of the '#' in the edited text, and the tag length including that '#', so the
     * replacement covers exactly the typed tag; both drop to 0 whenever the view is set to GONE.
     */
    private int resultStartPosition;
    private int resultLength;
    /**
     * True from the start of a request until its response or error; while set, the list shows only
     * the loading row and taps are ignored.
     */
    private boolean isLoading;
    /**
     * The in-flight search; removing it from the composite also disposes it, so a late response to
     * an older query cannot add to the list or reopen the view.
     */
    private DisposableObserver hashtagDisposable;
    private RecyclerListView listView;

    public HashtagContainerView(@NonNull Context context, int currentAccount, CompositeDisposable compositeDisposable, Delegate delegate) {
        super(context);
        this.currentAccount = currentAccount;
        this.compositeDisposable = compositeDisposable;

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setBackground(Theme.createRoundRectDrawableWithBorder(0, Theme.getColor(Theme.key_windowBackgroundWhite)
                , Theme.getColor(Theme.key_divider), AndroidUtilities.dp(1)));
        // Taps are ignored while loading, since the only row is then the loading cell, and the
        // position is checked against hashTags before use.
        listView.setOnItemClickListener((view, position) -> {
            if (!isLoading) {
                if (delegate != null) {
                    if (position >= 0 && position < hashTags.size()) {
                        InstaHashTagObject hashTagObject = hashTags.get(position);

                        delegate.replaceText(resultStartPosition, resultLength, hashTagObject.getContentWithHashtag());
                    }
                }
            }
        });
        addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        listAdapter.notifyDataSetChanged();

        // Starts hidden until a search finds a tag under the cursor.
        setVisibility(GONE);
    }

    /**
     * replaceStartPosition is treated as the index just after the last typed character, so the
     * scan below starts one position to its left.
     */
    public void searchForHashtag(CharSequence text, int replaceStartPosition) {
        if (TextUtils.isEmpty(text)) {
            setVisibility(GONE);

            // Drops any pending request so its result cannot show the list again.
            if (hashtagDisposable != null) {
                compositeDisposable.remove(hashtagDisposable);
            }

            return;
        }

        // walk back from the cursor to the '#' that starts the current word
        int tagStartPosition = -1;
        StringBuilder tagText = new StringBuilder();
        int start = replaceStartPosition;
        // A cursor at 0 starts the scan at index 0 instead of -1.
        start = start > 0 ? start - 1 : start;
        for (; start >= 0; start--) {
            // Indexes at or past the end of the text are skipped rather than read, so a cursor
            // beyond the text does not throw.
            if (start >= text.length()) {
                continue;
            }

            // Whitespace ends the word, so no tag is found when a space or newline comes before
            // any '#'.
            if (text.charAt(start) == ' ' || text.charAt(start) == '\n')
                break;

            // The whole condition holds only when this character is '#', so the nearest '#' to the
            // left ends the scan, and everything after it has been collected into tagText.
            // Example: for "hi #abc" with cursor 7, the scan reads 'c', 'b', 'a', then '#' at
            // index 3, giving tagStartPosition 3 and tagText "abc".
            if ((start == 0 || text.charAt(start) == '#' || text.charAt(start - 1) == ' ' || text.charAt(start - 1) == '\n') && text.charAt(start) == '#') {
                tagStartPosition = start;
                break;
            } else {
                tagText.insert(0, text.charAt(start));
            }
        }

        // A bare '#' with nothing after it gives an empty tag, which closes the list instead of
        // searching.
        if (tagStartPosition >= 0 && tagText.length() > 0) {
            setVisibility(VISIBLE);
            searchHashtagsFromServer(tagText.toString());

            resultStartPosition = tagStartPosition;
            // The extra 1 counts the '#'; for the example, start 3 and length 4 cover "#abc".
            resultLength = tagText.length() + 1;
        } else {
            setVisibility(GONE);

            if (hashtagDisposable != null) {
                compositeDisposable.remove(hashtagDisposable);
            }
        }
    }

    /**
     * Replaces any earlier request and puts the list into its loading state before subscribing.
     */
    private void searchHashtagsFromServer(String hashTag) {
        if (hashtagDisposable != null) {
            compositeDisposable.remove(hashtagDisposable);
        }

        hashTags.clear();
        {
            isLoading = true;
            listAdapter.notifyDataSetChanged();
            InstaGetListInput getListInput = new InstaGetListInput();
            getListInput.content = hashTag;
            // At most 50 tags are requested per search.
            getListInput.limit = 50;

            hashtagDisposable = ApiRequestMessangerRx.getInstance(currentAccount).rubinoSearchHashTag(getListInput)
                    .subscribeWith(new DisposableObserver<MessangerOutput<InstaGetHashTagsOutput>>() {
                @Override
                public void onNext(MessangerOutput<InstaGetHashTagsOutput> getHashTagsOutputMessangerOutput) {
                    isLoading = false;
                    // Appends to the list that was cleared when the request began; the view hides
                    // itself when the server returns no tags.
                    hashTags.addAll(getHashTagsOutputMessangerOutput.data.hash_tags);
                    if (hashTags.isEmpty()) {
                        setVisibility(GONE);
                    } else {
                        setVisibility(VISIBLE);
                    }
                    listAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    isLoading = false;
                    // On failure the dropdown closes, and through setVisibility the replace range
                    // is cleared too.
                    setVisibility(GONE);
                    listAdapter.notifyDataSetChanged();
                }

                @Override
                public void onComplete() {

                }
            });

            compositeDisposable.add(hashtagDisposable);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding always forgets the replace range, so a later tap cannot act on the span of an
        // earlier word.
        if (visibility == GONE) {
            resultStartPosition = 0;
            resultLength = 0;
        }
    }

    /**
     * Implemented by the host editor; it receives the span to overwrite and the tag text including
     * its '#'.
     */
    public interface Delegate {
        void replaceText(int startPosition, int length, String text);
    }

    /**
     * One suggestion row: the tag sits on the reading-start side and the object's getText value on
     * the opposite side, mirrored for right-to-left locales.
     */
    private class HashtagView extends FrameLayout {
        private final TextView nameTextView;
        private final TextView countTextView;

        public HashtagView(@NonNull Context context) {
            super(context);

            nameTextView = new TextView(getContext());
            nameTextView.setPadding(AndroidUtilities.dp(8f), AndroidUtilities.dp(6f), AndroidUtilities.dp(8f), AndroidUtilities.dp(6f));
            nameTextView.setMaxLines(1);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
            nameTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            nameTextView.setTextSize(14);
            addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT
                    , Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT)));

            countTextView = new TextView(getContext());
            countTextView.setPadding(AndroidUtilities.dp(8f), AndroidUtilities.dp(6f), AndroidUtilities.dp(8f), AndroidUtilities.dp(6f));
            countTextView.setMaxLines(1);
            countTextView.setEllipsize(TextUtils.TruncateAt.END);
            countTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
            countTextView.setTextColor(Theme.getColor(Theme.key_chats_message));
            countTextView.setTextSize(14);
            addView(countTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT
                    , Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT)));
        }

        public void setData(InstaHashTagObject hashTagObject) {
            // A null tag clears both labels, so a reused row shows nothing stale.
            if (hashTagObject == null) {
                nameTextView.setText(null);
                countTextView.setText(null);
            } else {
                nameTextView.setText(hashTagObject.getContentWithHashtag());
                countTextView.setText(hashTagObject.getText());
            }
        }
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout view;
            switch (viewType) {
                case 0:
                    view = new HashtagView(getContext());
                    break;
                // Any unknown view type falls through to the loading cell.
                default:
                case 1:
                    LoadingCell loadingCell = new LoadingCell(getContext());
                    loadingCell.setProgressColor(Theme.getColor(Theme.key_chats_message));
                    view = loadingCell;
                    break;
            }

            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only suggestion rows bind data; the loading cell needs none.
            if (holder.getItemViewType() == 0) {
                InstaHashTagObject hashtagObject = hashTags.get(position);

                HashtagView view = (HashtagView) holder.itemView;
                view.setData(hashtagObject);
            }
        }

        @Override
        public int getItemCount() {
            // While loading, the list holds exactly one row, so no position indexes into hashTags
            // during that time.
            if (isLoading) {
                return 1;
            } else {
                return hashTags.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoading) {
                return 1;
            }
            return 0;
        }
    }
}
