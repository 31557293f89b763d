package org.melriria.ui.Components;

import android.content.Context;
import android.widget.LinearLayout;

import org.melriria.ui.ActionBar.ActionBarPopupWindow;

/**
 * Vertical container of a message's context menu popup. It holds the popup's menu layout and
 * never grows taller than the height set by {@link #setMaxHeight(int)}.
 */
public class ChatScrimPopupContainerLayout extends LinearLayout {

    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupWindowLayout;
    private int maxHeight;

    public ChatScrimPopupContainerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * The menu layout held by this container.
     */
    public void setPopupWindowLayout(ActionBarPopupWindow.ActionBarPopupWindowLayout popupWindowLayout) {
        this.popupWindowLayout = popupWindowLayout;
    }

    /**
     * 0 or less removes the limit.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
