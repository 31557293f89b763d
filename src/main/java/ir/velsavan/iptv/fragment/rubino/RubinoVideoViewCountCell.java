/*
 * Builds a padded white horizontal row of a 24dp eye icon and a 14sp label, both in the theme's
 * black colour; setData puts the given count text into the label.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import app.rbmain.a.R;

/**
 * A row with an eye icon and a post's view count.
 */
public class RubinoVideoViewCountCell extends LinearLayout {

    private final TextView textView;

    public RubinoVideoViewCountCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_eye);
        // A colour filter given only a colour uses SRC_ATOP, so the eye takes the same colour as
        // the text beside it.
        imageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor));
        addView(imageView, LayoutHelper.createLinear(24, 24, Gravity.CENTER_VERTICAL, 0, 0, 8, 0));

        textView = new TextView(context);
        textView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    /**
     * Takes a SpannableString so the caller can pass styled text, such as a bold number followed
     * by a plain word; no number formatting happens here.
     */
    public void setData(SpannableString viewCount) {
        textView.setText(viewCount);
    }
}
