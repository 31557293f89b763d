/*
 * Lays out a popup row as a frame holding a 24-wide icon and a one-line text, both on the left, or
 * on the right when the locale is right-to-left. The text's start margin keeps it clear of the
 * icon. The pressed ripple is clipped by a mask whose top or bottom corners are rounded according
 * to the constructor flags. Colours come from the optional resources provider. setTextAndIcon can
 * later change the text and move it to the edge when there is no icon.
 */
package org.melriria.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;

/**
 * One row of a popup menu: an icon and a text. The first and last rows of a popup get rounded
 * corners on their pressed background.
 */
public class ActionBarMenuSubItem extends FrameLayout {

    private final TextView textView;
    private final ImageView imageView;
    private final Theme.ResourcesProvider resourcesProvider;

    public ActionBarMenuSubItem(Context context, boolean top, boolean bottom) {
        this(context, top, bottom, null);
    }

    public ActionBarMenuSubItem(Context context, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setMinimumHeight(AndroidUtilities.dp(48));
        setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);

        float radius = AndroidUtilities.dp(6);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        // Corner radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // the first four values round the top corners and the last four the bottom ones. For
        // example, top=true and bottom=false rounds only the upper corners of the first row.
        mask.setCornerRadii(new float[]{
                top ? radius : 0, top ? radius : 0, top ? radius : 0, top ? radius : 0,
                bottom ? radius : 0, bottom ? radius : 0, bottom ? radius : 0, bottom ? radius : 0});
        // With no content drawable the row has no fill at rest; the white mask only gives the
        // ripple its shape.
        setBackground(new RippleDrawable(ColorStateList.valueOf(getThemedColor(Theme.key_listSelector)), null, mask));

        int gravity = (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageView, new LayoutParams(AndroidUtilities.dp(24), AndroidUtilities.dp(48), gravity));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(gravity);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        // 43 clears the 24-wide icon plus a gap. Only the start side gets it, chosen by the
        // locale's direction.
        textParams.leftMargin = LocaleController.isRTL ? 0 : AndroidUtilities.dp(43);
        textParams.rightMargin = LocaleController.isRTL ? AndroidUtilities.dp(43) : 0;
        addView(textView, textParams);

        setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        setIconColor(getThemedColor(Theme.key_dialogTextGray2));
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /** Sets the row's text and icon; an icon of 0 hides the icon and lets the text start at the edge. */
    public void setTextAndIcon(CharSequence text, int icon) {
        textView.setText(text);
        LayoutParams textParams = (LayoutParams) textView.getLayoutParams();
        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(VISIBLE);
            textParams.leftMargin = LocaleController.isRTL ? 0 : AndroidUtilities.dp(43);
            textParams.rightMargin = LocaleController.isRTL ? AndroidUtilities.dp(43) : 0;
        } else {
            // INVISIBLE rather than GONE; the zeroed margins let the text take the icon's place at
            // the row's start edge.
            imageView.setVisibility(INVISIBLE);
            textParams.leftMargin = 0;
            textParams.rightMargin = 0;
        }
        // Setting the params again makes the changed margins take effect in the next layout.
        textView.setLayoutParams(textParams);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setIconColor(int color) {
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public TextView getTextView() {
        return textView;
    }
}
