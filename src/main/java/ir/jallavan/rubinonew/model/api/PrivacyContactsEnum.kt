/*
 * Three privacy choices, Everyone, NoOne and Following, whose ordinals follow this declared order.
 */
package ir.jallavan.rubinonew.model.api

enum class PrivacyContactsEnum {
    Everyone,
    NoOne,
    Following
}
