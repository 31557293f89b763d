/*
 * Builds a padded, centred horizontal row of a small grey spinner and a grey 14sp label. The
 * constructor's empty flag decides once whether the spinner shows, and setText fills the label
 * afterwards.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;

/**
 * A search status row: a spinner beside a text while searching, or the text alone when the
 * search found nothing (empty form).
 */
public class RubinoSearchLoadingOrEmptyCell extends LinearLayout {

    private final RadialProgressView progressView;
    private final TextView textView;

    public RubinoSearchLoadingOrEmptyCell(Context context, boolean empty) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));

        progressView = new RadialProgressView(context);
        progressView.setSize(AndroidUtilities.dp(18));
        progressView.setProgressColor(Theme.getColor(Theme.key_rubinoGrayColor));
        // GONE rather than INVISIBLE, so in the empty form the spinner's 24dp slot and its 8dp
        // right margin take no space and the text centres on its own.
        progressView.setVisibility(empty ? GONE : VISIBLE);
        addView(progressView, LayoutHelper.createLinear(24, 24, Gravity.CENTER_VERTICAL, 0, 0, 8, 0));

        textView = new TextView(context);
        textView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        // The label starts blank; the row shows no text until the caller calls setText.
        addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
