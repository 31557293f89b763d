/*
 * Two live states: no live at all, or one in progress.
 */
package ir.jallavan.rubinonew.model

enum class LiveStatusEnum {
    NoLive, InProgress
}
