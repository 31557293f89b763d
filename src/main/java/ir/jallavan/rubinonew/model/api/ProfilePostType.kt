/*
 * Four post categories, IGTV, Reels, Tagged and All, whose ordinals follow this declared order.
 */
package ir.jallavan.rubinonew.model.api

enum class ProfilePostType {
    IGTV,
    Reels,
    Tagged,
    All;
}
