/*
 * Holds a title and icon resource with selection state; tag is declared in the body, so equals,
 * hashCode and copy ignore it.
 */
package ir.jallavan.rubinonew.model

data class TextWithIconModel(
    val title: String,
    val icon: Int,
    var isSelected: Boolean = false
) {
    var tag: Int? = null
}
