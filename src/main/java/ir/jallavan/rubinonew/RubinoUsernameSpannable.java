/*
 * Wraps text as a SpannableString that also carries one boolean flag, which stays false until its
 * setter changes it and callers read it back.
 */
package ir.jallavan.rubinonew;

import android.text.SpannableString;

public class RubinoUsernameSpannable extends SpannableString {
    private boolean openReels = false;

    public RubinoUsernameSpannable(CharSequence source) {
        super(source);
    }

    public void setOpenReels(boolean openReels) {
        this.openReels = openReels;
    }

    public boolean isOpenReels() {
        return openReels;
    }
}
