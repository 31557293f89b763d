/*
 * Stacks three views top to bottom: an 88dp icon tinted in the theme's black, a 17sp bold title
 * and a 14sp gray text, each centred horizontally. The constructor only builds and styles them;
 * setData fills all three and decides which are shown. The views are public fields, so a caller
 * can also restyle them after construction.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * An icon, a bold title and a text, stacked and placed by the given gravity. Empty texts and a
 * zero icon are hidden.
 */
public class RubinoEmptyView extends LinearLayout {

    public ImageView imageView;
    public TextView titleTextView;
    public TextView textView;

    public RubinoEmptyView(Context context, int gravity) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(gravity);

        imageView = new ImageView(context);
        // SRC_ATOP paints the theme colour over every visible pixel of whatever image is set
        // later, so only the image's shape shows, in one colour.
        imageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
        addView(imageView, LayoutHelper.createLinear(88, 88, Gravity.CENTER_HORIZONTAL, 8, 8, 8, 0));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        titleTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(titleTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8, 16, 8, 0));

        textView = new TextView(context);
        textView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8, 8, 8, 0));
    }

    /**
     * Each call sets all three views, so a reused view needs no reset between states. A resource
     * id of 0 means no icon, and a null or empty string hides its view: setData(0, "No posts", "")
     * leaves only the title showing. A hidden view is GONE, so the views below it move up.
     */
    public void setData(int imageResId, String title, String text) {
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
        titleTextView.setText(title);
        titleTextView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}
