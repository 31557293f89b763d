/*
 * Gives the same row as RadioCell, but switches both lines to the regular Rubino typeface and to
 * the theme's Rubino black and grey colours. These are set once, after the parent constructor has
 * applied its own.
 */
package org.melriria.ui.Cells;

import android.content.Context;

import org.melriria.ui.ActionBar.Theme;

/** A {@link RadioCell} in the social screens' fonts and colours. */
public class RubinoRadioButtonCell extends RadioCell {

    public RubinoRadioButtonCell(Context context) {
        super(context);
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        valueTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        valueTextView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
    }
}
