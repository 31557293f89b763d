/*
 * Lays out a horizontal row of a 24dp icon and a single-line EditText. The field takes all the
 * width the icon leaves, and getText reads its current contents as a String.
 */
package ir.velsavan.iptv;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** An edit field with an icon before it and a line under it, as in the page setup screens. */
public class RubinoEditFieldRow extends LinearLayout {

    private final EditText editText;

    public RubinoEditFieldRow(Context context, int iconRes, String hint, String text) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        int iconSize = (int) (24 * density);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        // The 12dp gap between icon and field is set on the end side, so it follows the layout
        // direction.
        iconParams.setMarginEnd((int) (12 * density));
        addView(iconView, iconParams);
        editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(0xff9e9e9e);
        editText.setHint(hint);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the preset text; a null text leaves the field empty with its
            // hint showing.
            editText.setSelection(text.length());
        }
        // Width 0 with weight 1 lets the field fill whatever remains after the icon and its
        // margin.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }
}
