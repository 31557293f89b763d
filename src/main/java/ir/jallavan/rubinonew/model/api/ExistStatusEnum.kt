/*
 * Three existence states; declaration order sets each ordinal, starting with OK at 0.
 */
package ir.jallavan.rubinonew.model.api

enum class ExistStatusEnum() {
    OK,
    NotExists,
    NoAccess,
}
