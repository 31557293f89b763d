/*
 * Fills a strip exactly 12dp tall with the theme's grey window background. The width comes exactly
 * from the parent's spec, and the parent's height spec is ignored.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/** A thin grey gap that separates two groups of settings rows. */
public class ShadowSectionCell extends View {

    public ShadowSectionCell(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(12), MeasureSpec.EXACTLY));
    }
}
