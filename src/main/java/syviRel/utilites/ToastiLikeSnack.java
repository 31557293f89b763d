package syviRel.utilites;

import android.content.Context;

/**
 * Short messages for the user; hands on to ir.velsavan.iptv.helper.ToastiLikeSnack.
 */
public class ToastiLikeSnack {

    public static void showL(Context context, String text) {
        ir.velsavan.iptv.helper.ToastiLikeSnack.showL(context, text);
    }

    public static void showS(Context context, String text) {
        ir.velsavan.iptv.helper.ToastiLikeSnack.showS(context, text);
    }
}
