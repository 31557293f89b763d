package ir.jallavan.rubinonew.model

data class RubinoLocationObject(val id: String?, val title: String?, val latitude: Double?, val longitude: Double?) {
    /**
     * Two objects are equal when they share a non-null id, or a non-null latitude and longitude.
     * The title is ignored.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? RubinoLocationObject)?.let { o ->
            if (id != null && o.id == id)
                return true
            else if (latitude != null && o.latitude == latitude && longitude != null && o.longitude == longitude)
                return true
            else
                return false
        } ?: false
    }

    /**
     * Equality may rest on either the id or the coordinates, so the hash code cannot depend on either.
     */
    override fun hashCode(): Int = 0
}
