/*
 * Marks whether a profile is public or private; it has exactly two values.
 */
package ir.jallavan.rubinonew.model

enum class ProfileStatusEnum {
    Public,
    Private
}
