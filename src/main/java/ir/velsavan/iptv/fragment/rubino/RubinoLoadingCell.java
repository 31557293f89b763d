package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;

/**
 * A 56dp row with a spinner in its centre, shown while the next page of a list loads. The dark
 * form puts a light spinner on black.
 */
public class RubinoLoadingCell extends FrameLayout {

    public RadialProgressView progressView;

    public RubinoLoadingCell(Context context, boolean dark) {
        super(context);
        progressView = new RadialProgressView(context);
        progressView.setSize(AndroidUtilities.dp(28));
        if (dark) {
            setBackgroundColor(Theme.getColor(Theme.key_rubinoWindowBackgroundBlack));
            progressView.setProgressColor(Theme.getColor(Theme.key_rubinoWhiteText));
        } else {
            progressView.setProgressColor(Theme.getColor(Theme.key_rubinoGrayColor));
        }
        addView(progressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.CENTER));
    }
}
