/*
 * Pairs a store and product id with a nullable point position.
 */
package ir.jallavan.rubinonew.model

data class PostProduct(
    val store_id: String?,
    val product_id: String?,
    val position: PointPositionObject?
)
