package ir.jallavan.rubinonew.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.LayoutHelper;

import ir.jallavan.rubinonew.model.TextWithIconModel;

/**
 * A pill with an icon and a title (the gallery's shortcut row: Camera, Photos, Videos). A selected
 * pill is drawn filled.
 */
public class TextWithIconCell extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final GradientDrawable background;

    public TextWithIconCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);

        background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(16));
        setBackground(background);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(iconView, LayoutHelper.createLinear(20, 20, Gravity.CENTER_VERTICAL, 0, 0, 6, 0));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setSingleLine(true);
        addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(32)));
    }

    public void setData(TextWithIconModel model) {
        titleView.setText(model.getTitle());
        iconView.setImageResource(model.getIcon());
        int color = model.isSelected() ? Color.BLACK : Color.WHITE;
        titleView.setTextColor(color);
        iconView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        if (model.isSelected()) {
            background.setColor(Color.WHITE);
            background.setStroke(0, Color.TRANSPARENT);
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(AndroidUtilities.dp(1), 0x80ffffff);
        }
    }
}
