package ir.velsavan.iptv.helper;

import android.text.style.ForegroundColorSpan;

/** Marks the "more" text at the end of a shortened caption; a tap on it shows the full caption. */
public class RubinoShowMoreSpan extends ForegroundColorSpan {

    public RubinoShowMoreSpan(int color) {
        super(color);
    }
}
