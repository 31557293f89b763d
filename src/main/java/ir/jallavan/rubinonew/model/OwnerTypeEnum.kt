/*
 * Declares five named ownership roles, compared by identity as enum constants.
 */
package ir.jallavan.rubinonew.model

enum class OwnerTypeEnum {

    Main,
    Owner,
    Admin,
    NotOwner,
    Unknown
}
