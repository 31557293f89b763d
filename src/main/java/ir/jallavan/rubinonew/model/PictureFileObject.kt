/*
 * Pairs a picture URL with a thumbnail URL; either may be null.
 */
package ir.jallavan.rubinonew.model

data class PictureFileObject(
    val picture_url: String?,
    val thumbnail_url: String?
)
