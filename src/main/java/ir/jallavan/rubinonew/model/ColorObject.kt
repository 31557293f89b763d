package ir.jallavan.rubinonew.model

/**
 * A colour of a story widget as 0-255 channels.
 */
data class ColorObject(
    val red: Int = 0,
    val green: Int = 0,
    val blue: Int = 0,
    val alpha: Int = 255
)
