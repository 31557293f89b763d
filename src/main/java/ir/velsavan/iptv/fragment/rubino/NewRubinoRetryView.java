/*
 * Shows a centered retry or error block: an icon, a bold title and a regular description, on the
 * white window background with 16dp vertical padding. Colors come only from the global theme.
 * setData fills the block and hides any part that has no content, and getRetryImageView exposes
 * the icon view to callers.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

public class NewRubinoRetryView extends LinearLayout {

    private final ImageView imageView;
    private final TextView titleTextView;
    private final TextView descriptionTextView;
    private Context mContext;

    public NewRubinoRetryView(@androidx.annotation.NonNull Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        setPadding(0, AndroidUtilities.dp(16), 0 , AndroidUtilities.dp(16));

        this.imageView = new ImageView(mContext);
        int key = Theme.key_rubinoBlackColor;
        // SRC_ATOP tints only the icon's opaque pixels with the theme color, so any image resource
        // shows in that one color.
        this.imageView.setColorFilter(Theme.getColor(key), PorterDuff.Mode.SRC_ATOP);
        this.addView(imageView, LayoutHelper.createFrame(52,52, Gravity.CENTER, 8, 0, 8, 0));

        this.titleTextView = new TextView(mContext);
        titleTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        key = Theme.key_rubinoBlackColor;
        titleTextView.setTextColor(Theme.getColor(key));
        this.addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 8, 16, 8, 0));

        this.descriptionTextView = new TextView(mContext);
        descriptionTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        descriptionTextView.setGravity(Gravity.CENTER);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        key = Theme.key_rubinoBlackColor;
        descriptionTextView.setTextColor(Theme.getColor(key));
        this.addView(descriptionTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 8, 8, 8, 0));
    }

    public ImageView getRetryImageView() {
        return imageView;
    }

    /**
     * A resource id of 0 hides the icon, and an empty title or text hides its view. Both strings
     * must be non-null, because isEmpty is called on them.
     */
    public void setData(int imageResId, String title, String text)
    {
        if(imageResId != 0)
        {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(imageResId);
        }
        else
        {
            imageView.setVisibility(GONE);
        }
        titleTextView.setVisibility(!title.isEmpty() ? VISIBLE : GONE);
        descriptionTextView.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        titleTextView.setText(title);
        descriptionTextView.setText(text);
    }
}
