/*
 * Shows a sideways-scrolling row of text tabs and marks one as selected with a lighter text color
 * and a bar along the strip's bottom edge under that tab. addTextTab builds each tab as a TextView
 * whose tag holds its id. selectTab, which a tap on a tab also calls, changes selectedTabId.
 * updateTabColors and onDraw compare that id with each tag to color the text and place the bar.
 * The selection is decided as each tab is added, so call setInitialTabId before adding tabs.
 */
package ir.jallavan.vod.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;

/**
 * A row of text tabs that scrolls sideways, with a red bar under the selected tab. Tabs are added
 * with {@link #addTextTab}; a tap on a tab selects it.
 */
public class VodScrollSlidingTextTabStrip extends HorizontalScrollView {

    private static final int SELECTED_COLOR = 0xfff1f1f1;
    private static final int UNSELECTED_COLOR = 0xff8a8a8a;

    private final LinearLayout tabsContainer;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int slideBarHeight = AndroidUtilities.dp(2);
    /**
     * -1 means no tab is selected yet; while it holds -1, addTextTab selects whichever tab is
     * added.
     */
    private int selectedTabId = -1;
    /**
     * Defaults to 0, so without setInitialTabId a tab with id 0 takes the selection when it is
     * added.
     */
    private int initialTabId;

    public VodScrollSlidingTextTabStrip(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this flag is cleared, and onDraw is what draws the bar.
        setWillNotDraw(false);
        barPaint.setColor(Color.RED);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container fills the viewport, so tabs that don't fill the width gather at the right.
        tabsContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The tab selected when tabs are added; the first tab added is selected when no tab has that id. */
    public void setInitialTabId(int id) {
        initialTabId = id;
    }

    public int getSlideBarHeight() {
        return slideBarHeight;
    }

    public void addTextTab(int id, CharSequence text) {
        TextView tab = new TextView(getContext());
        tab.setTag(id);
        tab.setText(text);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        tab.setOnClickListener(v -> selectTab(id));
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Example: with initialTabId 2 and tabs 0, 1, 2 added in turn, tab 0 is selected because
        // nothing is yet, tab 1 is passed over, and tab 2 replaces tab 0.
        if (id == initialTabId || selectedTabId == -1) {
            selectedTabId = id;
        }
        updateTabColors();
    }

    /** Lays the added tabs out and shows which one is selected. */
    public void finishAddingTabs() {
        updateTabColors();
        requestLayout();
    }

    public void removeTabs() {
        tabsContainer.removeAllViews();
        selectedTabId = -1;
        invalidate();
    }

    public void selectTab(int id) {
        selectedTabId = id;
        updateTabColors();
    }

    private void updateTabColors() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor((Integer) tab.getTag() == selectedTabId ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
        // Also redraws, so the bar moves to the newly selected tab.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            if ((Integer) tab.getTag() == selectedTabId) {
                // The tab's left and right are measured in the container, which starts at x 0, so
                // the bar lines up with the tab in the scrolled content; it is slideBarHeight tall
                // and sits at the bottom edge.
                canvas.drawRect(tab.getLeft(), getHeight() - slideBarHeight, tab.getRight(), getHeight(), barPaint);
            }
        }
    }
}
