/*
 * Stacks a bold "suggested for you" heading above a horizontal row of suggested profiles, and
 * reports removals from that row to the Callback. The caller fills the row through
 * addOrUpdateProfileList, which also records the row's position in the outer list so that
 * onNoItemsInList can name it once the last profile is dismissed. While on screen, cells record
 * their impressions into impressionIdViewed. The whole map goes to the Rubino core when the row
 * leaves the window: entries the core reports back are dropped and the rest stay for a later
 * detach.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.common.utils.AndroidUtilities;
import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.NewFlickerLoadingView;

public class RubinoFeedHorizontalListViewWrapper extends LinearLayout {
    /**
     * Public so the owner can call addOrUpdateProfileList and updateItem on the row directly.
     */
    public NewRubinoFeedHorizontalListView recyclerListView;

    public RubinoFeedHorizontalListViewWrapper(Context context, Callback callback) {
        super(context);
        setOrientation(VERTICAL);

        TextView textView = new TextView(context);
        textView.setTextSize(15);
        textView.setGravity(Gravity.LEFT);
        textView.setTypeface(Theme.getRubinoTypeFaceBold());
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        textView.setText(LocaleController.getString(R.string.suggested_for_you));
        textView.setPadding(AndroidUtilities.dp(16), 0, 0, AndroidUtilities.dp(4));
        addView(textView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        recyclerListView = new NewRubinoFeedHorizontalListView(context, callback);
        addView(recyclerListView, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static class NewRubinoFeedHorizontalListView extends RecyclerListView {
        Context mContext;
        ArrayList<RubinoSuggestedProfileObject> arrayList;

        private boolean hasContinue;
        /**
         * Index of this row inside the enclosing list. The caller supplies it and it is passed
         * back unchanged in onNoItemsInList.
         */
        private int positionInParentRecyclerView;
        /**
         * Keyed by impression ID, so a cell seen again replaces its earlier entry rather than
         * adding a duplicate. The cells' addToCollection fills it and onDetachedFromWindow drains
         * it.
         */
        Map<String, ImpressionDataObject> impressionIdViewed = new HashMap<>();

        private Callback callback;

        public NewRubinoFeedHorizontalListView(Context context, Callback callback) {
            super(context);
            mContext = context;
            arrayList = new ArrayList<>();
            this.callback = callback;
            setPadding(AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2), 0);
            setItemAnimator(null);
            setLayoutAnimation(null);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            setLayoutManager(layoutManager);
            setAdapter(new ListAdapter());
            setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    checkScrollForLoad();
                }
            });
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Impressions are sent only when the row is detached and the map is not empty. On
            // success the listener removes exactly the keys the core returns; onError keeps every
            // entry, so the next detach sends them again.
            if (impressionIdViewed != null && !impressionIdViewed.isEmpty())
                AccountInstance.getInstance(UserConfig.selectedAccount).getRubinoCore().addImpressionIds(impressionIdViewed, new LoadListener<Set<String>>() {
                    @Override
                    public void onDidLoad(Set<String> set) {
                        if (set != null) {
                            for (String key : set) {
                                impressionIdViewed.remove(key);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // This goes three levels up, one more than in RubinoFeedHorizontalListView, because
            // this row sits inside the wrapper LinearLayout. The view above the wrapper is asked
            // not to intercept, so horizontal drags stay here.
            if (getParent() != null && getParent().getParent() != null && getParent().getParent().getParent() != null)
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
            return super.onInterceptTouchEvent(event);
        }

        /**
         * With loadNew the stored profiles are replaced; otherwise the new ones are appended. For
         * example, two stored plus three given make five with loadNew false and three with loadNew
         * true. hasContinue decides whether a loading placeholder follows the list, and the whole
         * adapter is refreshed afterwards.
         */
        public void addOrUpdateProfileList(final ArrayList<RubinoSuggestedProfileObject> arrayList, boolean loadNew, boolean hasContinue, int positionInParentRecyclerView) {
            if (loadNew) {
                this.arrayList.clear();
            }
            this.positionInParentRecyclerView = positionInParentRecyclerView;
            this.hasContinue = hasContinue;
            this.arrayList.addAll(arrayList);
            getAdapter().notifyDataSetChanged();
        }

        /**
         * Passes hasContinue as false, so this call removes any trailing placeholder.
         */
        public void addOrUpdateProfileList(final ArrayList<RubinoSuggestedProfileObject> arrayList, boolean loadNew, int positionInParentRecyclerView) {
            addOrUpdateProfileList(arrayList, loadNew, false, positionInParentRecyclerView);
        }


        /**
         * Rebinds the first attached cell whose profile id equals userId; cells off screen pick up
         * the change when next bound.
         */
        public void updateItem(String userId) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof RubinoFeedProfileCell) {
                    RubinoFeedProfileCell cell = (RubinoFeedProfileCell) child;
                    if (cell.profileObject != null && cell.profileObject.getProfile().getId().equals(userId)) {
                        cell.setData(cell.profileObject);
                        break;
                    }
                }
            }
        }


        /**
         * Sizing matches the other list: screen width minus 32, split into fifths, with three
         * fifths forming profileWidth. A width of 360 gives 196.8, an avatar of 98.4 and a height
         * near 228.3. Side margins here are 4 instead of 8.
         */
        class ListAdapter extends SelectionAdapter {
            int screenWidthInDp = AndroidUtilities.px(AndroidUtilities.getScreenWidth(mContext));
            int availableWidthInDp = screenWidthInDp - 32;
            float oneThirdOfEachProfileWidthInDp = availableWidthInDp / 5.0f;
            float profileWidth = oneThirdOfEachProfileWidthInDp * 3.0f;

            @Override
            public boolean isEnabled(ViewHolder holder) {
                // No item is selectable as a whole; cells handle their own clicks on the
                // container, the follow button and the close icon.
                return false;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view;
                if (viewType == 0) {
                    RubinoFeedProfileCell cell = new RubinoFeedProfileCell(mContext) {
                        @Override
                        public void addToCollection(ImpressionDataObject impressionDataObject) {
                            if (impressionDataObject != null && impressionDataObject.getID() != null)
                                impressionIdViewed.put(impressionDataObject.getID(), impressionDataObject);
                        }
                    };
                    view = cell;
                    ImageView closeImageView = cell.closeImageView;
                    // The profile leaves the list and the adapter refreshes before the callback is
                    // told, so the isEmpty check after removal shows whether this was the last
                    // profile. The cell keeps its profileObject reference, so getProfile still
                    // works after removal.
                    closeImageView.setOnClickListener(v -> {
                        if (cell.profileObject != null) {
                            arrayList.remove(cell.profileObject);
                            notifyDataSetChanged();
                            callback.itemRemoved(cell.profileObject.getProfile());
                            if (arrayList.isEmpty())
                                callback.onNoItemsInList(positionInParentRecyclerView);
                        }
                    });

                    View userImageView = cell.userImageView;
                    ViewGroup.LayoutParams layoutParams = userImageView.getLayoutParams();
                    layoutParams.width = AndroidUtilities.dp(profileWidth / 2);
                    layoutParams.height = AndroidUtilities.dp(profileWidth / 2);
                    view.setLayoutParams(LayoutHelper.createFrame((int) profileWidth, profileWidth * 1.16f, Gravity.CENTER, 4, 8, 4, 16));
                    userImageView.setLayoutParams(layoutParams);
                } else {
                    NewFlickerLoadingView flickerLoadingView = new NewFlickerLoadingView(mContext);
                    view = flickerLoadingView;
                    flickerLoadingView.setViewType(29);
                    flickerLoadingView.setParentSize(AndroidUtilities.dp(profileWidth), AndroidUtilities.dp(profileWidth * 1.16f), 0);
                    view.setLayoutParams(LayoutHelper.createFrame((int) profileWidth, profileWidth * 1.16f, Gravity.CENTER, 4, 8, 4, 16));
                }
                return new Holder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // Positions past the profiles hold the placeholder, which is not a
                // RubinoFeedProfileCell and has nothing to bind.
                if (position < arrayList.size()) {
                    ((RubinoFeedProfileCell) holder.itemView).setData(arrayList.get(position));
                }
            }

            @Override
            public int getItemCount() {
                // The list size, plus one when hasContinue adds the trailing placeholder.
                return arrayList.size() + (hasContinue ? 1 : 0);
            }

            @Override
            public int getItemViewType(int i) {
                if (i < arrayList.size()) {
                    return 0;
                }
                return 1;
            }
        }

        public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        }


        private void checkScrollForLoad() {
        }

        public interface LoadMoreListener {
        }
    }

    /**
     * Implemented by the wrapper's owner: itemRemoved receives each dismissed profile, and
     * onNoItemsInList receives the stored row position once no profiles remain.
     */
    public interface Callback {
        void itemRemoved(RubinoProfileObject profileObject);

        void onNoItemsInList(int positionInParentRecyclerView);
    }
}
