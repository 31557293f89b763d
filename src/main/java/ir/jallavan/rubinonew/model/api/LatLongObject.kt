package ir.jallavan.rubinonew.model.api

/**
 * A point on the map in degrees.
 */
data class LatLongObject(
    var latitude: Double? = null,
    var longitude: Double? = null
)
