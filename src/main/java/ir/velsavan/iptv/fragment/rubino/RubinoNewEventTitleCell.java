/*
 * Shows one fixed heading: the localized new-events text, bold at 15sp in the theme's black. It
 * has 16dp side padding and only 8dp at the bottom, against 12dp at the top, so it sits closer to
 * the rows below. The text is set once in the constructor.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;

import app.rbmain.a.R;

/**
 * A bold section title over the new events of a list.
 */
public class RubinoNewEventTitleCell extends TextView {

    public RubinoNewEventTitleCell(Context context) {
        super(context);
        setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        setTypeface(Theme.getRubinoTypeFaceBold());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        setText(LocaleController.getString(R.string.rubinoNewEvents));
    }
}
