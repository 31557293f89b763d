/*
 * A full-size frame holding a flicker placeholder of view type 33, sized to the display with two
 * translucent grey colors and one item row of display width by 72dp. setColumnCount lets callers
 * switch the placeholder to a grid.
 */
package ir.jallavan.rubinonew.ui

import android.content.Context
import android.widget.FrameLayout

import org.melriria.messenger.AndroidUtilities
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.NewFlickerLoadingView

 class RubinoPostGridLoadingView(context: Context) :
    FrameLayout(context) {
    var flicker: NewFlickerLoadingView

    init {
        flicker = NewFlickerLoadingView(context)
        flicker.setViewType(33)
        flicker.setParentSize(
            AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y,
            0f
        )
        flicker.colorString = "#8FBDBDBD"
        flicker.colorString2 = "#80E0E0E0"
        flicker.setItemSize(1, AndroidUtilities.displaySize.x, AndroidUtilities.dp(72f), 0)
        addView(flicker, LayoutHelper.createFrame(-1, -1))
    }

    fun setColumnCount(columnCount: Int) {
        // Counts of 1 or less are stored as 0. For example, 3 stays 3, while 1 or 0 becomes 0.
        flicker.gridColumnCount = if (columnCount <= 1) 0 else columnCount
    }
}
