/*
 * Lays out three equally wide, 48dp-tall text options for blur off, linear and radial, and marks
 * the chosen one by its text colour. setSelectedPosition only recolours the options, and the first
 * option is selected when the view is created.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/** The blur kinds (off, linear, radial, in the order of the blur type values); the chosen one is highlighted. */
public class SSHPhotoEditTiltShiftView extends LinearLayout {

    private final TextView[] options = new TextView[3];

    public SSHPhotoEditTiltShiftView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The order here fixes the position of each option in setSelectedPosition.
        String[] names = {
                LocaleController.getString("BlurOff", R.string.BlurOff),
                LocaleController.getString("BlurLinear", R.string.BlurLinear),
                LocaleController.getString("BlurRadial", R.string.BlurRadial)};
        for (int i = 0; i < options.length; i++) {
            TextView option = new TextView(context);
            option.setText(names[i]);
            option.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            option.setGravity(Gravity.CENTER);
            options[i] = option;
            addView(option, LayoutHelper.createLinear(0, 48, 1f));
        }
        setSelectedPosition(0);
    }

    public void setSelectedPosition(int position) {
        for (int i = 0; i < options.length; i++) {
            // A position outside 0..2 leaves every option in the plain colour.
            options[i].setTextColor(Theme.getColor(i == position ? Theme.key_chats_actionBackground : Theme.key_rubinoBlackColor));
        }
    }
}
