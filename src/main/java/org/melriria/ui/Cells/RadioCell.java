/*
 * Lays out a title, an optional grey second line and a radio button in a frame, mirrored for
 * right-to-left locales. Callers fill the row with setTextAndValue and change its state with
 * setChecked. The button takes no clicks or focus, so its check state changes only through these
 * setters.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/** A settings row with a title, an optional second line and a radio button at the end. */
public class RadioCell extends FrameLayout {

    protected final TextView textView;
    protected final TextView valueTextView;
    protected final RadioButton radioButton;

    public RadioCell(Context context) {
        super(context);
        // Start and end are swapped for right-to-left locales. The texts go to the start and the
        // radio button goes to the end.
        int startGravity = LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT;
        int endGravity = LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT;

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(startGravity | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        // The 56dp end margin keeps room for the radio button, so a long title ellipsizes before
        // it would run under the button.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, startGravity | Gravity.TOP, 21, 12, 56, 0));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setGravity(startGravity);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        valueTextView.setVisibility(GONE);
        // The second line starts 38dp from the top, below the title's 12dp top offset, and adds
        // 8dp beneath it.
        addView(valueTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, startGravity | Gravity.TOP, 21, 38, 56, 8));

        radioButton = new RadioButton(context);
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        addView(radioButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, endGravity | Gravity.CENTER_VERTICAL, 16, 0, 16, 0));
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    /** Shows the title, the second line when {@code value} is not empty, and the check state. */
    public void setTextAndValue(String text, String value, boolean checked) {
        textView.setText(text);
        valueTextView.setText(value);
        // Both null and "" hide the second line, so a reused row drops back toward the 50dp
        // minimum height.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        radioButton.setChecked(checked);
    }

    public void setChecked(boolean checked, boolean animated) {
        radioButton.setChecked(checked);
        if (!animated) {
            // When not animated, the check transition is skipped and the button shows the final
            // state at once, for example when a recycled row is rebound.
            radioButton.jumpDrawablesToCurrentState();
        }
    }
}
