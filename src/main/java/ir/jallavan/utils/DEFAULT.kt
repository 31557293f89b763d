package ir.jallavan.utils

/**
 * App-wide defaults.
 */
object DEFAULT {
    /** The image library loadImage uses when none is named. */
    val IMAGE_LOADER_SOURCE = ImageLoaderSource.GLIDE
}
