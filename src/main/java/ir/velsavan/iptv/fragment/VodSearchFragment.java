/*
 * Searches videos as the user types and shows the matches in a three-column grid. The field's
 * watcher stores the trimmed text in pendingQuery and re-posts searchRunnable on the UI thread, so
 * only the last text typed before a 500 ms pause is sent. The keyboard's search action and an
 * opening query skip that wait and call search directly. search drops any request still running
 * and asks the list-items call off the main thread. Back on the main thread, it refills the
 * results list that the grid adapter reads, and shows the no-result text when nothing came back or
 * the call failed.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import ir.jallavan.vod.VodController;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.output.GetListItemsOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.components.VodMovieCell;
import ir.velsavan.iptv.presenter.MainClickHandler;

/**
 * Searches the videos: the typed text (or the spoken query it opens with) is sent as the search
 * phrase of the "search" media list through the regular list-items call, 500 ms after typing
 * stops. The found videos are shown in a grid; a tap opens the video's details.
 */
public class VodSearchFragment extends BaseFragment {

    /**
     * Quiet time after the last keystroke before the search is sent; each new change restarts it.
     */
    private static final int SEARCH_DELAY_MS = 500;

    private final String initialQuery;
    private final ArrayList<VodMediaEntity> results = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private TextView emptyView;
    private Disposable searchDisposable;
    /**
     * Written by the watcher and read only when searchRunnable runs, so the delayed search uses
     * the latest text, not the text at the time it was posted.
     */
    private String pendingQuery;
    private final Runnable searchRunnable = () -> search(pendingQuery);

    public VodSearchFragment(String query) {
        this.initialQuery = query;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setBackgroundColor(0xff101010);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xff101010);
        fragmentView = frameLayout;

        EditText searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setTextColor(0xfff1f1f1);
        searchField.setHintTextColor(0xff8a8a8a);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchField.setHint(LocaleController.getString(R.string.Search));
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The opening query is put in before the watcher is attached, so it schedules no delayed
        // search; it is searched at once at the end of this method instead.
        if (!TextUtils.isEmpty(initialQuery)) {
            searchField.setText(initialQuery);
        }
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pendingQuery = s.toString().trim();
                // Cancelling before posting makes each keystroke push the search back: typing
                // "abc" within 500 ms sends one search for "abc", not three.
                AndroidUtilities.cancelRunOnUIThread(searchRunnable);
                AndroidUtilities.runOnUIThread(searchRunnable, SEARCH_DELAY_MS);
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Drops the pending delayed search so the same query is not sent a second time.
                AndroidUtilities.cancelRunOnUIThread(searchRunnable);
                search(v.getText().toString().trim());
                // True tells the field the action was handled here.
                return true;
            }
            return false;
        });
        frameLayout.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.TOP, 16, 0, 16, 0));

        RecyclerView listView = new RecyclerView(context);
        listView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                VodMovieCell cell = new VodMovieCell(parent.getContext());
                // Each cell takes a third of the list's width, or of the screen while the list is
                // not yet measured, minus 12 dp for the 6 dp padding on both sides, and the poster
                // is 1.4 times as tall as wide. For example, 1080 px across at 3 px per dp gives
                // 360 − 36 = 324 px wide and (int) 453.6 = 453 px tall.
                int width = (parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() : AndroidUtilities.displaySize.x) / 3 - AndroidUtilities.dp(12);
                cell.setMainImageSize(width, (int) (width * 1.4f));
                cell.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6));
                cell.setOnClickListener(v -> {
                    // The entity is read at tap time, so a recycled cell opens the video it shows
                    // now.
                    VodMediaEntity media = cell.getCurrentEntity();
                    if (media != null) {
                        MainClickHandler.onMediaDeatilClick(VodSearchFragment.this, media);
                    }
                });
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((VodMovieCell) holder.itemView).setMediaEntity(results.get(position));
            }

            @Override
            public int getItemCount() {
                return results.size();
            }
        };
        listView.setAdapter(adapter);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 56, 0, 0));

        emptyView = new TextView(context);
        emptyView.setTextColor(0xff8a8a8a);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        // Runs only after the adapter and the empty text exist, since search uses both.
        if (!TextUtils.isEmpty(initialQuery)) {
            search(initialQuery.trim());
        }
        return fragmentView;
    }

    private void search(String query) {
        // Dropping the earlier request keeps a slow answer for an old query from replacing the
        // results of the newer one.
        if (searchDisposable != null) {
            searchDisposable.dispose();
            searchDisposable = null;
        }
        // Empty text clears the grid and hides the no-result text without asking the server.
        if (TextUtils.isEmpty(query)) {
            results.clear();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            return;
        }
        // The message is filled in before the answer comes, with the query in quotes in place of
        // "$arg1", so it is ready if nothing is found.
        emptyView.setText(LocaleController.getString(R.string.rubinoSearchNoResult).replace("$arg1", "\"" + query + "\""));
        ListObject listObject = new ListObject("search", "", "", ListObject.ListObjectType.Media, 0, 0, false, ListObject.ShowTypeEnum.List, false, null);
        // The request runs on an io thread and its answer is handled on the main thread, where the
        // list and the views may be changed.
        searchDisposable = VodController.getInstance(currentAccount).getListItems(listObject, query, listObject.isChannel())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<GetListItemsOutput>() {
                    @Override
                    public void onNext(GetListItemsOutput output) {
                        // Each answer replaces the whole list; a null media list leaves it empty
                        // and so shows the no-result text.
                        results.clear();
                        if (output.getMedias() != null) {
                            results.addAll(output.getMedias());
                        }
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed search is shown the same way as one with no matches.
                        results.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        // Also kept in the fragment's compositeDisposable with its other subscriptions.
        compositeDisposable.add(searchDisposable);
    }

    @Override
    public void onFragmentDestroy() {
        // A search still waiting on its delay would otherwise run after the screen is gone.
        AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        super.onFragmentDestroy();
    }
}
