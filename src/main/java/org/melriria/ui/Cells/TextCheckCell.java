/*
 * Builds a horizontal settings row ordered start to end according to LocaleController.isRTL. It
 * holds a hidden icon slot, a weighted column with the title and second line, and a switch that
 * ignores taps. The three setText methods each rewrite the title, the second line and the divider
 * flag; they differ only in whether the switch is shown. onDraw draws the divider along the bottom
 * edge.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A settings row: an optional icon, a title with an optional second line, and a switch at the end.
 * The screen flips the switch with {@link #setChecked(boolean)} when the row is tapped.
 */
public class TextCheckCell extends LinearLayout {

    public final ImageView imageView;
    public final TextView textView;
    public final TextView valueTextView;
    private final Switch checkBox;
    private boolean needDivider;

    public TextCheckCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The layout direction decides the child order and what TEXT_ALIGNMENT_VIEW_START means.
        // In right-to-left locales the icon and texts sit on the right and the switch on the left.
        setLayoutDirection(LocaleController.isRTL ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        setMinimumHeight(AndroidUtilities.dp(50));
        // LinearLayout skips onDraw by default, so without this call the divider line would never
        // appear.
        setWillNotDraw(false);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setVisibility(GONE);
        addView(imageView, TextSettingsCell.createParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), 0, 16));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // With zero width and weight 1, the text column gets whatever space the icon and switch
        // leave. Long titles therefore ellipsize instead of pushing the switch out of the row.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        texts.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        valueTextView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        valueTextView.setVisibility(GONE);
        texts.addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

        checkBox = new Switch(context);
        // The switch ignores taps, so its state changes only through setChecked.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, TextSettingsCell.createParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 12, 0));
    }

    /** A title and a switch. */
    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        // Passing a null value hides the second line and keeps it single-line.
        setTextAndValueAndCheck(text, null, checked, false, divider);
    }

    /** A title, a second line below it and a switch; {@code multiline} lets the second line wrap. */
    public void setTextAndValueAndCheck(CharSequence text, CharSequence value, boolean checked, boolean multiline, boolean divider) {
        textView.setText(text);
        setValue(value, multiline);
        // The switch is made visible again because setTextAndValue may have hidden it when this
        // row was bound earlier.
        checkBox.setVisibility(VISIBLE);
        checkBox.setChecked(checked);
        setDivider(divider);
    }

    /** A title and a second line without a switch: the row leads somewhere instead. */
    public void setTextAndValue(CharSequence text, CharSequence value, boolean multiline, boolean divider) {
        textView.setText(text);
        setValue(value, multiline);
        checkBox.setVisibility(GONE);
        setDivider(divider);
    }

    private void setValue(CharSequence value, boolean multiline) {
        valueTextView.setText(value);
        // Both null and empty values hide the second line.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        valueTextView.setSingleLine(!multiline);
        // In single-line mode the second line ends in an ellipsis. Multiline mode clears the
        // ellipsis so the full text can wrap.
        valueTextView.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
    }

    private void setDivider(boolean divider) {
        needDivider = divider;
        invalidate();
    }

    /** Shows the icon {@code resId} at the start, tinted {@code color}. */
    public void setImageForCell(int color, int resId) {
        imageView.setImageResource(resId);
        // MULTIPLY multiplies each icon pixel by color. A white icon therefore takes the colour
        // exactly, and darker parts stay darker.
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        imageView.setVisibility(VISIBLE);
    }

    public void setTitleTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setValueTextSize(int size) {
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setTypeface(Typeface titleTypeface, Typeface valueTypeface) {
        textView.setTypeface(titleTypeface);
        valueTextView.setTypeface(valueTypeface);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        // Reads the switch's current state. A tap handler can flip it with
        // setChecked(!isChecked()).
        return checkBox.isChecked();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needDivider) {
            // The line runs along the last pixel row, from the 21dp start padding to 16dp before
            // the right edge, so it lines up with the padded content rather than the full width.
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, Theme.getDividerPaint());
        }
    }
}
