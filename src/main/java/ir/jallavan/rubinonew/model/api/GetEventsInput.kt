/*
 * Holds the events request, with a nullable start_id and a nullable filter, both read-only.
 */
package ir.jallavan.rubinonew.model.api

class GetEventsInput(
    val start_id: String?,
    val filter: EventFilterEnum?,
)
