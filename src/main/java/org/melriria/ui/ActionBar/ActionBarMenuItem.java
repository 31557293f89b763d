package org.melriria.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;

/** One item of an {@link ActionBarMenu} (the menu given to its constructor): an icon or a text, on a pressed-state background. */
public class ActionBarMenuItem extends FrameLayout {

    private final ImageView iconView;
    private TextView textView;
    private int iconColor;

    /**
     * @param backgroundColor colour of the touch ripple, 0 for the theme's selector colour
     * @param iconColor       tint of the icon and text, 0 to leave the icon untinted
     */
    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor) {
        super(context);
        this.iconColor = iconColor;
        setBackground(Theme.createSelectorDrawable(backgroundColor != 0 ? backgroundColor : Theme.getColor(Theme.key_listSelector), 1, AndroidUtilities.dp(20)));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setIconColor(iconColor);
    }

    public ImageView getImageView() {
        return iconView;
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    /** Shows a text instead of the icon. */
    public void setText(CharSequence text) {
        if (textView == null) {
            textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(Theme.getRubinoTypeFaceMedium());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        textView.setText(text);
        textView.setTextColor(iconColor != 0 ? iconColor : Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
        iconView.setVisibility(GONE);
    }

    void setIconColor(int color) {
        iconColor = color;
        iconView.setColorFilter(color != 0 ? new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY) : null);
        if (textView != null && color != 0) {
            textView.setTextColor(color);
        }
    }

    /** Lays the item's content out right to left. */
    public void setRtlLayout(boolean rtl) {
        setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
    }
}
