/*
 * A vertical, centred container holding one 40dp icon tinted with the theme's black colour;
 * setData swaps the drawable, and the host makes the whole view clickable to retry.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A centred retry icon; the host sets the click listener on the whole view.
 */
public class RubinoRetryView extends LinearLayout {

    public ImageView imageView;

    public RubinoRetryView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // SRC_ATOP keeps the drawable's own alpha and paints the theme colour over its opaque
        // pixels, so every icon passed to setData gets the same tint.
        imageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
        addView(imageView, LayoutHelper.createLinear(40, 40, Gravity.CENTER));
    }

    public void setData(int imageResId) {
        imageView.setImageResource(imageResId);
    }
}
