/*
 * Holds one static helper that writes a given display cutout mode into window layout params in a
 * single call.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.view.WindowManager;

public final class NewRubinoCommentListActivity$PreviewDialog$$ExternalSyntheticApiModelOutline0 {
    public static void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
}
