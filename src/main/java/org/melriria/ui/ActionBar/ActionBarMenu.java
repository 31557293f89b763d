/*
 * Builds the bar's row of items. Each add call makes an ActionBarMenuItem tinted with the bar's
 * item colour and stores the id as the view's tag. One shared click listener reads the tag back
 * and passes it through onItemClick to the bar. Icon items get a fixed width and text items wrap
 * their text; all of them fill the row's height. setIconColor later retints every item in place.
 */
package org.melriria.ui.ActionBar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.melriria.messenger.AndroidUtilities;

/** The row of items at the end of an {@link ActionBar}; a tap on an item reports its id to the bar. */
public class ActionBarMenu extends LinearLayout {

    private final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** An icon item 48dp wide. */
    public ActionBarMenuItem addItem(int id, int icon) {
        return addItemWithWidth(id, icon, AndroidUtilities.dp(48));
    }

    /** A text item as wide as its text. */
    public ActionBarMenuItem addItem(int id, CharSequence text) {
        // Background colour 0 makes the item use the theme's selector colour. The tint is read
        // from the bar only at creation, so later colour changes need setIconColor.
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, 0, parentActionBar.getItemsColor());
        item.setText(text);
        addItem(item, id, LayoutParams.WRAP_CONTENT);
        return item;
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width) {
        return addItemWithWidth(id, icon, width, null);
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width, CharSequence contentDescription) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, 0, parentActionBar.getItemsColor());
        item.setIcon(icon);
        item.setContentDescription(contentDescription);
        addItem(item, id, width);
        return item;
    }

    private void addItem(ActionBarMenuItem item, int id, int width) {
        // The tag is the only copy of the id, and the listener unboxes it, so it must stay an
        // Integer.
        item.setTag(id);
        item.setOnClickListener(v -> onItemClick((Integer) v.getTag()));
        addView(item, new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }

    void onItemClick(int id) {
        parentActionBar.onMenuItemClick(id);
    }

    void setIconColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBarMenuItem) {
                ((ActionBarMenuItem) child).setIconColor(color);
            }
        }
    }
}
