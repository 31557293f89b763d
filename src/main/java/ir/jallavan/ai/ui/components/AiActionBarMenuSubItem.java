/*
 * Builds a menu row of a single-line label and a 16dp icon, both aligned to the right edge and
 * vertically centered inside 12dp/8dp padding. The constructor lays out both views once.
 * setTextAndIcon then fills them and hides whichever is empty, and the two color setters restyle
 * the text or the icon afterwards.
 */
package ir.jallavan.ai.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RLottieImageView;

public class AiActionBarMenuSubItem extends FrameLayout {

    private TextView textView;
    private RLottieImageView imageView;

    public AiActionBarMenuSubItem(Context context) {
        super(context);
        setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));

        imageView = new RLottieImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Multiplying by white leaves the drawable's own colors as they are; setIconColor swaps in
        // another multiply color to tint it.
        imageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
        addView(imageView, LayoutHelper.createFrame(16, 16, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        textView = new TextView(context);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(Theme.getAiTypeFaceRegular());
        // The 28dp right margin is the 16dp icon plus a 12dp gap, so the label ends just left of
        // the icon instead of overlapping it.
        addView(textView, LayoutHelper.createFrame(-2, -2, Gravity.RIGHT, 0, 0, 28, 0));
    }

    /**
     * An empty or null text hides the label and an icon id of 0 hides the icon, each with GONE so
     * no space is kept; the two parts are decided independently.
     */
    public void setTextAndIcon(CharSequence text, int icon) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setIconColor(int color) {
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }
}
