/*
 * Places a profile_id at a point; data-class equality compares both fields.
 */
package ir.jallavan.rubinonew.model

data class InputPostTag(var position: PointPositionObject? = null, var profile_id: String? = null)
