/*
 * Shows suggested profiles as one horizontal row of RubinoFeedProfileCell items, adds a loading
 * placeholder at the end when hasContinue is set, and draws a divider along its bottom edge. The
 * inner ListAdapter reads arrayList and hasContinue directly, so any change to either must be
 * followed by notifyDataSetChanged, as the close button does. Touches are claimed from the
 * grandparent view so horizontal drags are not taken by an enclosing scroller. updateItem re-binds
 * one visible cell by profile id.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.jallavan.common.utils.AndroidUtilities;
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject;

import java.util.ArrayList;

import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.NewFlickerLoadingView;

public class RubinoFeedHorizontalListView extends RecyclerListView {
    Context mContext;
    ArrayList<RubinoSuggestedProfileObject> arrayList;
    private final int currentAccount = UserConfig.selectedAccount;

    private boolean hasContinue;

    public RubinoFeedHorizontalListView(Context context) {
        super(context);
        // A ViewGroup skips onDraw unless this is cleared, and then the divider drawn in onDraw
        // would not appear.
        setWillNotDraw(false);
        mContext = context;
        arrayList = new ArrayList<>();
        setPadding(AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2), 0);
        // Item animations are off here, and predictive animations are off in the layout manager,
        // so the full notifyDataSetChanged refreshes used below redraw the row at once.
        setItemAnimator(null);
        setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        // Forcing left-to-right keeps the first profile at the left edge in right-to-left locales.
        // The call exists only from API 17.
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
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The grandparent is asked not to intercept so horizontal drags stay in this row and are
        // not taken by an enclosing list. The request is repeated on each intercepted event
        // because Android clears it when a new gesture starts.
        if (getParent() != null && getParent().getParent() != null)
            getParent().getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(event);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line sits at getHeight() - 1 so it falls on the last pixel row inside the view.
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, Theme.getDividerPaint());
    }

    /**
     * Only attached children are searched, so a profile scrolled off screen is not refreshed here
     * and picks up its data on its next bind. The loop stops at the first cell whose profile id
     * equals userId, and calls setData with that cell's own object to repaint it.
     */
    public void updateItem(String userId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RubinoFeedProfileCell) {
                RubinoFeedProfileCell cell = (RubinoFeedProfileCell) child;
                if (cell.profileObject != null && cell.profileObject.getProfile() != null) {
                    if (cell.profileObject.getProfile().getId().equals(userId)) {
                        cell.setData(cell.profileObject);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Sizes come from the screen width: 32 is subtracted, the rest is split into fifths, and three
     * fifths become profileWidth. For 360 the available width is 328, a fifth is 65.6 and
     * profileWidth is 196.8, so the avatar is 98.4 square and each item is 196 wide and about
     * 228.3 tall (1.16 times).
     */
    class ListAdapter extends SelectionAdapter {
        int screenWidthInDp = AndroidUtilities.px(AndroidUtilities.getScreenWidth(mContext));
        int availableWidthInDp = screenWidthInDp - 32;
        float oneThirdOfEachProfileWidthInDp = availableWidthInDp / 5.0f;
        float profileWidth = oneThirdOfEachProfileWidthInDp * 3.0f;

        @Override
        public boolean isEnabled(ViewHolder holder) {
            // Only profile cells count as selectable; the loading placeholder does not.
            return holder.itemView instanceof RubinoFeedProfileCell;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Type 0 is a profile cell and any other type is the flicker placeholder, matching
            // getItemViewType.
            if (viewType == 0) {
                RubinoFeedProfileCell cell = new RubinoFeedProfileCell(mContext);
                view = cell;
                ImageView closeImageView = cell.closeImageView;
                closeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cell's current object is removed by equality, and the whole adapter
                        // is refreshed so later items shift left.
                        arrayList.remove(cell.profileObject);
                        getAdapter().notifyDataSetChanged();
                    }
                });

                View userImageView = cell.userImageView;
                ViewGroup.LayoutParams layoutParams = userImageView.getLayoutParams();
                layoutParams.width = AndroidUtilities.dp(profileWidth / 2);
                layoutParams.height = AndroidUtilities.dp(profileWidth / 2);
                view.setLayoutParams(LayoutHelper.createFrame((int) profileWidth, profileWidth * 1.16f, Gravity.CENTER, 8, 8, 8, 16));
                userImageView.setLayoutParams(layoutParams);
            } else {
                NewFlickerLoadingView flickerLoadingView = new NewFlickerLoadingView(mContext);
                view = flickerLoadingView;
                flickerLoadingView.setViewType(29);
                flickerLoadingView.setParentSize(AndroidUtilities.dp(profileWidth), AndroidUtilities.dp(profileWidth * 1.16f), 0);
                view.setLayoutParams(LayoutHelper.createFrame((int) profileWidth, profileWidth * 1.16f, Gravity.CENTER, 8, 8, 8, 16));
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The guard keeps the placeholder at index arrayList.size() from being cast to a
            // profile cell.
            if (position < arrayList.size()) {
                ((RubinoFeedProfileCell) holder.itemView).setData(arrayList.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot holds the trailing placeholder; with an empty list and hasContinue
            // false the row has no items.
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
