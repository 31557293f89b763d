/*
 * Holds nullable row and column integers, and no range or sign is checked here.
 */
package ir.jallavan.rubinonew.model.api

class PostPositionObject(
    var row: Int?,
    var column: Int?
)
