package ir.jallavan.rubinonew.model.api

/**
 * A batch of client metrics; request_id lets the server drop a batch sent twice.
 */
data class TrackClientMetricsInput(
    val metrics: ArrayList<ClientMetricObject>?,
    val request_id: String?
)
