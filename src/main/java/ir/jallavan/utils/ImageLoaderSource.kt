/*
 * Lists the image loader choices that ImageView.loadImage accepts.
 */
package ir.jallavan.utils

enum class ImageLoaderSource {
    GLIDE,
    COIL
}
