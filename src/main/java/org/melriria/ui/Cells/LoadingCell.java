/*
 * Shows an indeterminate 28dp progress circle centred in a row. The row's height is forced to 54dp
 * whatever the parent offers, and the width spec passes through unchanged.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.LayoutHelper;

/** A row with a spinning progress circle in the middle, shown while the next page loads. */
public class LoadingCell extends FrameLayout {

    private final ProgressBar progressBar;

    public LoadingCell(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, LayoutHelper.createFrame(28, 28, Gravity.CENTER));
    }

    public void setProgressColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is replaced. Using EXACTLY makes the frame measure itself to 54dp
        // even under a wrap-content or unspecified parent, so the row never collapses to the
        // spinner's size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(54), MeasureSpec.EXACTLY));
    }
}
