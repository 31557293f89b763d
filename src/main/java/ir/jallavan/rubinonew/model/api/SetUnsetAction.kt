/*
 * Has exactly two constants, so Set has ordinal 0 and Unset has ordinal 1.
 */
package ir.jallavan.rubinonew.model.api

// Set/Unset

enum class SetUnsetAction {
    Set,

    Unset
}
