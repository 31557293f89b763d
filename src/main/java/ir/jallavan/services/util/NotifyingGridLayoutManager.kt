/*
 * Extends the grid layout manager so that each finished layout pass calls an optional
 * single-method listener once the children have been placed.
 */
package ir.jallavan.services.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NotifyingGridLayoutManager protected constructor() : GridLayoutManager(null, 0) {
    private var listener: OnLayoutCompletedListener? = null

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        // The superclass bookkeeping runs first, so the listener sees a settled layout.
        super.onLayoutCompleted(state)
        if (listener != null) {
            listener!!.onLayoutCompleted()
        }
    }

    fun interface OnLayoutCompletedListener {
        fun onLayoutCompleted()
    }

    companion object
}
