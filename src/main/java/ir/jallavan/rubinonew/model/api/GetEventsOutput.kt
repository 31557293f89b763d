package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileEventObject

data class GetEventsOutput(
    val events: ArrayList<RubinoProfileEventObject>?,
    val next_start_id: String?,
    val has_continue: Boolean?
) {
    /**
     * Prepares every event for display (texts and spans) off the main thread.
     */
    fun makeData() {
        events?.forEach { it.makeData() }
    }
}
