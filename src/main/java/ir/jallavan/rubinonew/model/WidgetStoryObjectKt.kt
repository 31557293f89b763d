/*
 * Extension converters from this model to the legacy one, used by WidgetStoryObject.toLegacy for
 * positions. The emoji slider theme conversion sends each of its four colors through the private
 * color helper. The JvmName annotation fixes the Java-visible class name of these top-level
 * functions.
 */
@file:JvmName("WidgetStoryObjectKt")

package ir.jallavan.rubinonew.model

import ir.jallavan.rubinonew.model.api.SeekbarTypeEnum
import ir.jallavan.rubinonew.model.api.ThemeEmojiSliderStoryObject
import ir.velsavan.iptv.model.EmojiSliderObject

/**
 * The when is exhaustive with no else, so a new WidgetStateEnum constant fails compilation here
 * until it is mapped.
 */
internal fun WidgetStateEnum.toLegacy(): ir.velsavan.iptv.model.WidgetStoryObject.StateEnum =
    when (this) {
        WidgetStateEnum.Open -> ir.velsavan.iptv.model.WidgetStoryObject.StateEnum.Open
        WidgetStateEnum.Closed -> ir.velsavan.iptv.model.WidgetStoryObject.StateEnum.Closed
    }
internal fun ThemeEmojiSliderStoryObject.toLegacy(): EmojiSliderObject.ThemeEmojiSlider =
    EmojiSliderObject.ThemeEmojiSlider().apply {
        background_color = toLegacy(this@toLegacy.backgroundColor)
        text_color = toLegacy(this@toLegacy.textColor)
        seekbar_background_color = toLegacy(this@toLegacy.seekbarBackgroundColor)
        seekbar_progress_color = toLegacy(this@toLegacy.seekbarProgressColor)
        // Any seekbar type other than Gradient, including null, becomes Simple.
        seekbar_type = when (this@toLegacy.seekbarType) {
            SeekbarTypeEnum.Gradient -> EmojiSliderObject.ThemeEmojiSlider.SeekbarTypeEnum.Gradient
            else -> EmojiSliderObject.ThemeEmojiSlider.SeekbarTypeEnum.Simple
        }
    }
/**
 * Null input gives null output. Alpha is assigned after construction because the legacy
 * constructor takes only red, green and blue.
 */
private fun toLegacy(colorObject: ColorObject?): ir.velsavan.iptv.model.ColorObject? {
    if (colorObject == null) return null
    return ir.velsavan.iptv.model.ColorObject(
        colorObject.red, colorObject.green, colorObject.blue
    ).apply { alpha = colorObject.alpha }
}
/** Converts the normalized position to the legacy model; missing values become 0. */
internal fun StoryPositionObject.toLegacy(): ir.velsavan.iptv.model.StoryPositionObject {
    // point_position is read once into a local. A null point with width 0.5 and nothing else gives
    // fromNormalized(0, 0, 0.5, 0, 0).
    val pp = point_position
    return ir.velsavan.iptv.model.StoryPositionObject.fromNormalized(
        pp?.x ?: 0f,
        pp?.y ?: 0f,
        width ?: 0f,
        height ?: 0f,
        rotation ?: 0f
    )
}
