/*
 * Lays out a settings row with a 24-square icon, a one-line title, a grey value text and an arrow,
 * and mirrors the sides when the locale is right-to-left. The icon and title sit on the start
 * side; the value and arrow sit on the opposite side. Callers reach the child views through public
 * fields or getters. The setters toggle visibility, so the order in which they are called decides
 * what stays shown.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

public class RubinoTextSettingsCell extends FrameLayout {

    public TextView textView;
    public TextView valueTextView;
    public ImageView imageView;
    public ImageView arrowImageView;

    /**
     * Read only while the constructor builds the layout, so the sides are fixed when the cell is
     * created.
     */
    private boolean isRtl() {
        return LocaleController.isRTL;
    }

    public RubinoTextSettingsCell(Context context, Theme.ResourcesProvider theme) {
        super(context);

        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));

        imageView = new ImageView(context);
        // MULTIPLY tints the icon with the theme colour taken from the provider passed in.
        imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor, theme), PorterDuff.Mode.MULTIPLY));
        addView(imageView, LayoutHelper.createFrame(24, 24, (isRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, 0, 0, 0, 0));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity((isRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor, theme));
        // The title spans the whole row but is indented 36 on the icon side, which leaves room for
        // the 24-wide icon plus a 12 gap.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, (isRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, isRtl() ? 0 : 36, 0, isRtl() ? 36 : 0, 0));

        arrowImageView = new ImageView(context);
        arrowImageView.setImageResource(R.drawable.ic_rubino_settings_arrow_left);
        // The drawable points left. Rotating it 180 in left-to-right layouts makes it point toward
        // the edge it is placed on.
        arrowImageView.setRotation(isRtl() ? 0 : 180);
        arrowImageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, theme), PorterDuff.Mode.MULTIPLY));
        addView(arrowImageView, LayoutHelper.createFrame(24, 24, (isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 0, 0, 0, 0));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        valueTextView.setLines(1);
        valueTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        valueTextView.setMaxLines(1);
        valueTextView.setSingleLine(true);
        valueTextView.setEllipsize(TextUtils.TruncateAt.END);
        valueTextView.setGravity((isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, theme));
        // The value shares the arrow's side; its 26 or 28 margin from that edge keeps it clear of
        // the 24-wide arrow.
        addView(valueTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, (isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, isRtl() ? 28 : 26, 0, isRtl() ? 26 : 28, 0));
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getValueTextView() {
        return valueTextView;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * Hides the value, arrow and icon with INVISIBLE, so they keep their space. Only setValue and
     * showArrowIcon show them again; no setter here makes the icon visible after this.
     */
    public void setText(CharSequence text) {
        textView.setText(text);
        valueTextView.setVisibility(INVISIBLE);
        arrowImageView.setVisibility(INVISIBLE);
        imageView.setVisibility(INVISIBLE);
    }

    /**
     * A null value hides the text but leaves its previous content in place.
     */
    public void setValue(CharSequence value) {
        if (value != null) {
            valueTextView.setText(value);
            valueTextView.setVisibility(VISIBLE);
        } else {
            valueTextView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Does not change the icon's visibility. A resId of 0 keeps whatever image was set before.
     */
    public void setTextAndIcon(CharSequence text, int resId) {
        textView.setText(text);
        valueTextView.setVisibility(INVISIBLE);
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Uses GONE, unlike the INVISIBLE set by setText, so a hidden arrow takes no space.
     */
    public void showArrowIcon(boolean show) {
        if (show)
            arrowImageView.setVisibility(VISIBLE);
        else
            arrowImageView.setVisibility(GONE);
    }
}
