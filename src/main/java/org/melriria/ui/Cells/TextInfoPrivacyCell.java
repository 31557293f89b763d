/*
 * Shows a wrapping grey 14dp explanation text on the grey window background, aligned to the
 * locale's reading start. It has 21dp side insets, 10dp above and 17dp below.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/** A small grey explanation text under a group of settings rows. */
public class TextInfoPrivacyCell extends FrameLayout {

    private final TextView textView;

    public TextInfoPrivacyCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        // LinkMovementMethod makes any ClickableSpan in the text respond to taps. Plain strings
        // display as usual.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The text view wraps its content and is pinned to the start edge. Short text stays at the
        // start, and long text wraps within the 21dp insets.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, 21, 10, 21, 17));
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
