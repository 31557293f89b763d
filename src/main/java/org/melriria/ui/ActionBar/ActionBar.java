package org.melriria.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;

/**
 * The bar at the top of a screen: a back button, a title and menu items. A tap on the back button
 * reports item id -1 to the {@link ActionBarMenuOnItemClick}; a tap on a menu item reports its id.
 * When it occupies the status bar, its own parts sit below the status bar; views added with
 * {@link #addView} span its whole height, views added with {@link #addViewWithTopMargin} sit below
 * the status bar too.
 */
public class ActionBar extends FrameLayout {

    /** Called with the id of the tapped item, -1 for the back button. */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    public ImageView backButtonImageView;
    public boolean isSmallActionBar;

    private final TextView titleTextView;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private boolean occupyStatusBar = true;
    private boolean addToContainer = true;
    private boolean allowOverlayTitle;
    private boolean searchFieldVisible;
    /** Tint of the back button and menu icons; 0 leaves them untinted. */
    private int itemsColor;
    private int backButtonDefaultHeight;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        titleTextView.setTypeface(Theme.getRubinoTypeFaceMedium());
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, getBarHeight(), Gravity.TOP | Gravity.START));
    }

    /** Height of the bar without the status bar. */
    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.isTablet() ? AndroidUtilities.dp(64) : AndroidUtilities.dp(56);
    }

    private int getBarHeight() {
        return isSmallActionBar ? AndroidUtilities.dp(48) : getCurrentActionBarHeight();
    }

    private int getStatusBarTop() {
        return occupyStatusBar ? AndroidUtilities.statusBarHeight : 0;
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
        titleTextView.setVisibility(title == null ? GONE : VISIBLE);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public void setTitleTypeFace(Typeface typeface) {
        titleTextView.setTypeface(typeface);
    }

    /** Sets the title in the regular typeface of the home pages. */
    public void setTextIranYekan() {
        titleTextView.setTypeface(Theme.getHomePageTypeFaceRegular());
    }

    private ImageView ensureBackButton() {
        if (backButtonImageView == null) {
            backButtonImageView = new ImageView(getContext());
            backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
            if (itemsColor != 0) {
                backButtonImageView.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY));
            }
            backButtonImageView.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 1, AndroidUtilities.dp(20)));
            backButtonImageView.setOnClickListener(v -> {
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            });
            backButtonDefaultHeight = getBarHeight();
            addView(backButtonImageView, new LayoutParams(AndroidUtilities.dp(54), backButtonDefaultHeight, Gravity.TOP | Gravity.START));
        }
        return backButtonImageView;
    }

    public void setBackButtonImage(int resId) {
        ensureBackButton().setImageResource(resId);
        backButtonImageView.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setBackButtonDrawable(Drawable drawable) {
        ensureBackButton().setImageDrawable(drawable);
        backButtonImageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public ImageView getBackButton() {
        return ensureBackButton();
    }

    /** Tints the back button and the menu icons. */
    public void setItemsColor(int color, boolean isActionMode) {
        itemsColor = color;
        if (backButtonImageView != null) {
            backButtonImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
        if (menu != null) {
            menu.setIconColor(color);
        }
    }

    int getItemsColor() {
        return itemsColor;
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, getBarHeight(), Gravity.TOP | Gravity.END));
        }
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
        return actionBarMenuOnItemClick;
    }

    void onMenuItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    /** Whether the screen's container should add this bar above its view (false: the screen places it). */
    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }

    /** When allowed, a long title may run under the menu items. */
    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
        requestLayout();
    }

    public void setCastShadows(boolean value) {
        setElevation(value ? AndroidUtilities.dp(2) : 0);
    }

    /** Whether the bar reaches under the status bar (its own parts then sit below it). */
    public void setOccupyStatusBar(boolean value) {
        occupyStatusBar = value;
        requestLayout();
    }

    /** Lays the bar out right to left: back button on the right, menu on the left. */
    public void setRtlLayout(boolean rtl) {
        setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
    }

    /** Adds a view whose top margin also leaves room for the status bar. */
    public void addViewWithTopMargin(View view, LayoutParams layoutParams) {
        layoutParams.topMargin += getStatusBarTop();
        addView(view, layoutParams);
    }

    /** True while a menu item shows its search field; no item of this bar opens one yet. */
    public boolean isSearchFieldVisible() {
        return searchFieldVisible;
    }

    public void closeSearchField() {
        searchFieldVisible = false;
    }

    /** True while the bar shows an action mode (selection toolbar); this bar shows none. */
    public boolean isActionModeShowed() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int barHeight = getBarHeight();
        int top = getStatusBarTop();
        int backWidth = backButtonImageView != null && backButtonImageView.getVisibility() != GONE
                ? Math.max(backButtonImageView.getLayoutParams().width, AndroidUtilities.dp(54)) : 0;
        LayoutParams titleParams = (LayoutParams) titleTextView.getLayoutParams();
        titleParams.height = barHeight;
        titleParams.topMargin = top;
        int startMargin = backWidth > 0 ? backWidth + AndroidUtilities.dp(18) : AndroidUtilities.dp(20);
        int menuWidth = 0;
        if (menu != null) {
            LayoutParams menuParams = (LayoutParams) menu.getLayoutParams();
            menuParams.height = barHeight;
            menuParams.topMargin = top;
            menu.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
            menuWidth = menu.getMeasuredWidth();
        }
        int endMargin = allowOverlayTitle ? AndroidUtilities.dp(8) : menuWidth + AndroidUtilities.dp(8);
        // Margins set directly: start/end margins are resolved only once, on the first layout.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        titleParams.leftMargin = rtl ? endMargin : startMargin;
        titleParams.rightMargin = rtl ? startMargin : endMargin;
        if (backButtonImageView != null) {
            LayoutParams backParams = (LayoutParams) backButtonImageView.getLayoutParams();
            if (backParams.height == backButtonDefaultHeight) {
                // Not resized by the screen: keep it as tall as the bar.
                backParams.height = backButtonDefaultHeight = barHeight;
            }
            backParams.topMargin = top + Math.max(0, (barHeight - backParams.height) / 2);
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(barHeight + top, MeasureSpec.EXACTLY));
    }
}
