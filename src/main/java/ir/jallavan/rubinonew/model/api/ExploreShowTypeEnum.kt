/*
 * Three explore display styles; ordinals follow declaration order, with Reels at 0.
 */
package ir.jallavan.rubinonew.model.api

enum class ExploreShowTypeEnum() {
    Reels,
    Simple,
    Large
}
