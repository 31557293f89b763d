/*
 * Shows one bold, single-line section title in a frame. The title sits at the reading start given
 * by LocaleController.isRTL, with 21dp side insets, 15dp above and 8dp below, and the row is at
 * least 46dp tall.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/** A section title above a group of settings rows. */
public class HeaderCell extends FrameLayout {

    private final TextView textView;

    public HeaderCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(Theme.getRubinoTypeFaceBold());
        // Because the title is single-line, a long title ends in an ellipsis instead of wrapping
        // into a second line.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine(true);
        // Both the text gravity and the layout gravity below flip for right-to-left locales, so
        // the title hugs the right edge there.
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, 21, 15, 21, 8));
        setMinimumHeight(AndroidUtilities.dp(46));
    }

    public TextView getTextView() {
        return textView;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
