/*
 * Builds a rounded popup list with one tappable row per entry of R.array.AiImageStyles, in array
 * order. A tap passes that row's own string to whatever delegate is set at that moment.
 */
package ir.jallavan.ai.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.ActionBarPopupWindow;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import app.rbmain.a.R;

/**
 * The list of image styles (R.array.AiImageStyles), one row each. Tapping a row hands its title
 * to the delegate.
 */
public class AiStylesPopupLayout extends ActionBarPopupWindow.ActionBarPopupWindowLayout {

    public interface Delegate {
        void onStyleSelected(String styleTitle);
    }

    private Delegate delegate;

    public AiStylesPopupLayout(Context context) {
        super(context, null);
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Color.parseColor("#2B3769")));
        setFitItems(true);
        for (String style : context.getResources().getStringArray(R.array.AiImageStyles)) {
            AiActionBarMenuSubItem item = new AiActionBarMenuSubItem(context);
            item.setTextAndIcon(style, 0);
            item.setOnClickListener(v -> {
                // The delegate is read at tap time, so setDelegate may come after construction.
                // With none set, taps are ignored, and nothing here closes the popup.
                if (delegate != null) {
                    delegate.onStyleSelected(style);
                }
            });
            addView(item, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Replaces any earlier delegate; null turns taps off.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
