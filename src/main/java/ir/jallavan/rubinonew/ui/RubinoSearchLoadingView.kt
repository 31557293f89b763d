/*
 * A full-size frame holding a flicker placeholder of view type 32, sized to the display with the
 * same colors and 72dp row as the post grid placeholder. It has no grid column setting.
 */
package ir.jallavan.rubinonew.ui

import android.content.Context
import android.widget.FrameLayout

import org.melriria.messenger.AndroidUtilities
import org.melriria.ui.Components.LayoutHelper
import org.melriria.ui.Components.NewFlickerLoadingView

class RubinoSearchLoadingView(context: Context) : FrameLayout(context) {
    var flicker = NewFlickerLoadingView(context)

    init {
        flicker.setViewType(32)
        flicker.setParentSize(
                AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y,
                0f
        )
        flicker.colorString = "#8FBDBDBD"
        flicker.colorString2 = "#80E0E0E0"
        flicker.setItemSize(1, AndroidUtilities.displaySize.x, AndroidUtilities.dp(72f), 0)
        addView(flicker, LayoutHelper.createFrame(-1, -1))
    }
}
