/*
 * Lays out one horizontal row with 16dp side and 12dp vertical padding on the theme's white. The
 * title takes whatever width the count leaves, and the count sits at the end at its natural width.
 * setText fills both, and onDraw draws the bottom line.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A title row over a likers list: the title and, beside it, the like count. With a divider a
 * line is drawn under the row.
 */
public class RubinoLikeTitleCell extends LinearLayout {

    private final TextView titleTextView;
    private final TextView countTextView;

    public RubinoLikeTitleCell(Context context, boolean needDivider) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        titleTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // A width of 0 with weight 1 gives the title all the space left after the count is
        // measured, so a long title wraps instead of pushing the count off the row.
        addView(titleTextView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        countTextView = new TextView(context);
        countTextView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        countTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        countTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(countTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        if (needDivider) {
            // Turns drawing on so onDraw runs and draws the divider line.
            setWillNotDraw(false);
        }
    }

    /**
     * Only a null count hides the count view, which lets the title span the whole row; an empty
     * but non-null span keeps the view visible at zero width.
     */
    public void setText(String title, SpannableString count) {
        titleTextView.setText(title);
        countTextView.setText(count);
        countTextView.setVisibility(count == null ? GONE : VISIBLE);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // The line is drawn on the last pixel row (height - 1), so it stays inside the row's own
        // bounds, using the theme's shared divider paint.
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, Theme.getDividerPaint());
    }
}
