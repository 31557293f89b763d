/*
 * A grid layout manager built from a context and span count whose layout pass catches
 * index-out-of-range errors rather than letting them propagate.
 */
package ir.jallavan.services.util

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentGridLayoutManager(context: Context, override_spanCount: Int) :
    GridLayoutManager(context, override_spanCount) {
    // Logs and ignores index errors thrown while laying out children
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("LayoutDebug", "meet a IOOBE in RecyclerView")
        }
    }
}
