/*
 * Sorts a profile into one of three types: business, personal or creator.
 */
package ir.jallavan.rubinonew.model

enum class ProfileTypeEnum {
    Business,
    Personal,
    Creator
}
