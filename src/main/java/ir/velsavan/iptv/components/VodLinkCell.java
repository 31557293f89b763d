package ir.velsavan.iptv.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.jallavan.vod.domain.model.LinkItem;

/** A link to another listing: a rounded box with the listing's title. */
public class VodLinkCell extends FrameLayout {

    private final TextView titleTextView;

    public VodLinkCell(Context context) {
        super(context);
        int padding = dp(4);
        setPadding(padding, padding, padding, padding);
        titleTextView = new TextView(context);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(0xff262626);
        titleTextView.setBackground(background);
        titleTextView.setTextColor(0xfff1f1f1);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setPadding(dp(8), dp(8), dp(8), dp(8));
        addView(titleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(LinkItem linkItem) {
        titleTextView.setText(linkItem.getListing() != null ? linkItem.getListing().getTitle() : "");
    }
}
