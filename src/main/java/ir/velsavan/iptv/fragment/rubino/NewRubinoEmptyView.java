/*
 * Shows an empty-state stack of icon, bold 17sp title and regular 14sp body text, laid out
 * vertically and placed by the gravity the caller passes in. All three views are tinted with the
 * rubino black color, taken from the optional resources provider or else the global theme. setData
 * fills the texts and hides the icon when no image resource is given.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

public class NewRubinoEmptyView extends LinearLayout {

    public ImageView imageView;
    public TextView textView;
    public TextView textView2;
    public Context mContext;

    /**
     * May be null, in which case getThemedColor falls back to the global theme.
     */
    private final Theme.ResourcesProvider resourcesProvider;

    public NewRubinoEmptyView(@NonNull Context context, int gravity, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        mContext = context;
        this.resourcesProvider = resourcesProvider;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(gravity);
        {
            imageView = new ImageView(mContext);
            int key = Theme.key_rubinoBlackColor;
            // SRC_ATOP recolors only the icon's opaque pixels, so any image resource shows as a
            // single-color shape.
            imageView.setColorFilter(getThemedColor(key), PorterDuff.Mode.SRC_ATOP);
            addView(imageView, LayoutHelper.createFrame(88, 88, Gravity.CENTER, 8, 8, 8, 0));
        }

        {
            textView = new TextView(mContext);
            int key = Theme.key_rubinoBlackColor;
            textView.setTextColor(getThemedColor(key));
            textView.setTypeface(Theme.getRubinoTypeFaceBold());
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 8, 16, 8, 0));
        }
        {
            textView2 = new TextView(mContext);
            int key = Theme.key_rubinoBlackColor;
            textView2.setTextColor(getThemedColor(key));
            textView2.setTypeface(Theme.getRubinoTypeFaceRegular());
            textView2.setGravity(Gravity.CENTER_HORIZONTAL);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(textView2, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 8, 8, 8, 0));
        }

    }

    /**
     * A resource id of 0 hides the icon. Both texts are always set and stay visible, even when
     * empty.
     */
    public void setData(int imageResId, String title, String text) {
        if (imageResId != 0) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(imageResId);
        } else {
            imageView.setVisibility(GONE);
        }
        textView.setText(title);
        textView2.setText(text);
    }

    /**
     * Uses the provider's color when one was given, otherwise the global theme color for the same
     * key.
     */
    public int getThemedColor(int key) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : Theme.getColor(key);
    }
}
