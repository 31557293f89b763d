/*
 * Reuses StoryFragment with a one-entry profile list made from the current profile, so the
 * parent's loading, timing and navigation run unchanged. After super.createView it adds a bottom
 * bar and a 360 dp panel on top of the parent's containerView, and onStoryShown resets the panel's
 * state for each story. Viewer pages are requested by story id and a start-id cursor;
 * viewersStoryId, nextStartId, hasContinue and loadingViewers together decide whether another page
 * may be requested. Opening the panel pauses the parent's timer and video through setPaused, and
 * closing it resumes them.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import ir.jallavan.rubinonew.RubinoCore;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.GetStoryViewersInput;
import ir.velsavan.iptv.model.GetStoryViewersOutput;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoProfileObject;
import ir.velsavan.iptv.model.StoryListOfAProfileObject;
import ir.velsavan.iptv.model.StoryObject;
import org.melriria.messenger.AccountInstance;

/**
 * My own current stories, shown like {@link StoryFragment}, with a "Seen by" bar under each
 * story. Tapping the bar opens the list of profiles that viewed the story (fetched page by page
 * with getStoryViewers) and holds the story meanwhile. With showViewers the list is open as each
 * story comes on screen.
 */
public class StorySeenFragment extends StoryFragment {

    /**
     * Number of viewers asked for per request.
     */
    private static final int PAGE_SIZE = 30;

    private final boolean showViewers;
    private TextView seenByView;
    private FrameLayout viewersLayout;
    private final ArrayList<RubinoProfileObject> viewers = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> viewersAdapter;
    /**
     * The story whose viewers the list holds; replies for any other id are dropped.
     */
    private String viewersStoryId;
    /**
     * Cursor for the next page; null asks for the first page.
     */
    private String nextStartId;
    /**
     * False after the last page or a failed request, which stops paging until the next story is
     * shown.
     */
    private boolean hasContinue;
    /**
     * Allows one request at a time; loadViewers returns while it is set.
     */
    private boolean loadingViewers;

    public StorySeenFragment(boolean showViewers) {
        // Static because it runs before the superclass constructor, and it uses the selected
        // account for the same reason.
        super(createMyStoriesList(UserConfig.selectedAccount), 0);
        this.showViewers = showViewers;
    }

    private static ArrayList<StoryListOfAProfileObject> createMyStoriesList(int account) {
        ArrayList<StoryListOfAProfileObject> list = new ArrayList<>();
        RubinoCore core = AccountInstance.getInstance(account).getRubinoCore();
        ir.jallavan.rubinonew.model.RubinoProfileObject me = core.getMyCurrentProfile();
        // Without a current profile the list is empty and the parent's loadProfile closes the
        // screen.
        if (me != null) {
            StoryListOfAProfileObject item = new StoryListOfAProfileObject(account);
            item.profileObject = me.createOldProfile();
            // Carries any locally known story ids, which the parent then asks for; without ids it
            // asks for all current stories.
            item.info = StoryController.getInstance(account).getInstantProfileStoryIdsWithLocal(item.profileObject, null, false);
            list.add(item);
        }
        return list;
    }

    @Override
    public View createView(Context context) {
        // The parent builds containerView first; views added after it draw above the parent's
        // story and touch views.
        View view = super.createView(context);

        seenByView = new TextView(context);
        seenByView.setTextColor(Color.WHITE);
        seenByView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        seenByView.setTypeface(Theme.getRubinoTypeFaceRegular());
        seenByView.setGravity(Gravity.CENTER);
        seenByView.setBackgroundColor(0x66000000);
        seenByView.setOnClickListener(v -> setViewersVisible(true));
        containerView.addView(seenByView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM));

        viewersLayout = new FrameLayout(context);
        viewersLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        viewersLayout.setVisibility(View.GONE);
        TextView titleView = new TextView(context);
        titleView.setText(LocaleController.getString(R.string.rubinoStorySeenBy));
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(Theme.getRubinoTypeFaceRegular());
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        // Tapping the title closes the panel and resumes the story.
        titleView.setOnClickListener(v -> setViewersVisible(false));
        viewersLayout.addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP));

        RecyclerView listView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        viewersAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RubinoProfileObject profile = viewers.get(position);
                ((TextView) holder.itemView).setText(profile.username != null ? profile.username : profile.name);
            }

            @Override
            public int getItemCount() {
                return viewers.size();
            }
        };
        listView.setAdapter(viewersAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Requests the next page once the last visible row is within five of the end: with
                // 30 viewers loaded, reaching row 25 loads more.
                if (hasContinue && !loadingViewers && layoutManager.findLastVisibleItemPosition() >= viewers.size() - 5) {
                    loadViewers();
                }
            }
        });
        viewersLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 48, 0, 0));
        // The panel sits at the bottom, over the Seen by bar, 360 dp high.
        containerView.addView(viewersLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 360, Gravity.BOTTOM));
        return view;
    }

    @Override
    protected void onStoryShown(StoryObject story) {
        if (seenByView == null) {
            return;
        }
        // The count comes from the story object, not from the length of the loaded list.
        seenByView.setText(LocaleController.formatString("rubinoStorySeenByCount", R.string.rubinoStorySeenByCount, story.viewer_count));
        // Each new story starts with an empty list and a fresh cursor.
        viewers.clear();
        viewersAdapter.notifyDataSetChanged();
        viewersStoryId = story.id;
        nextStartId = null;
        hasContinue = true;
        // Opens or closes the panel for each story according to showViewers; closing also unpauses
        // the timer.
        setViewersVisible(showViewers);
    }

    private void setViewersVisible(boolean visible) {
        viewersLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        setPaused(visible);
        // Only the first page is loaded here; later pages come from the scroll listener.
        if (visible && viewers.isEmpty() && hasContinue) {
            loadViewers();
        }
    }

    private void loadViewers() {
        // With no story id set yet, or a request already out, nothing is sent.
        if (viewersStoryId == null || loadingViewers) {
            return;
        }
        loadingViewers = true;
        // Captured so the reply can be checked against the story shown when it arrives.
        final String storyId = viewersStoryId;
        GetStoryViewersInput input = new GetStoryViewersInput(null, storyId, nextStartId, PAGE_SIZE);
        compositeDisposable.add(StoryController.getInstance(currentAccount).getStoryViewersObservable(input)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetStoryViewersOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetStoryViewersOutput> output) {
                        loadingViewers = false;
                        // The reply belongs to an earlier story; since the pending request blocked
                        // new ones, the first page for the current story is started now if the
                        // panel is open.
                        if (!storyId.equals(viewersStoryId)) {
                            loadViewersIfShown();
                            return;
                        }
                        // A reply without data ends paging for this story.
                        if (output.data == null) {
                            hasContinue = false;
                            return;
                        }
                        viewers.addAll(output.data.viewers);
                        // Paging goes on only with both the flag and a next id, since a null id
                        // would ask for the first page again.
                        hasContinue = output.data.has_continue && output.data.next_start_id != null;
                        nextStartId = output.data.next_start_id;
                        viewersAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingViewers = false;
                        if (!storyId.equals(viewersStoryId)) {
                            loadViewersIfShown();
                            return;
                        }
                        // A failed page stops paging for this story; showing the next story resets
                        // it.
                        hasContinue = false;
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void loadViewersIfShown() {
        if (viewersLayout != null && viewersLayout.getVisibility() == View.VISIBLE && viewers.isEmpty() && hasContinue) {
            loadViewers();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open panel and keeps the screen; only with the panel closed does it
        // go to the superclass.
        if (viewersLayout != null && viewersLayout.getVisibility() == View.VISIBLE) {
            setViewersVisible(false);
            return false;
        }
        return super.onBackPressed();
    }
}
