/*
 * Three admin actions, one of which ProfileAdminActionInput selects through its action field.
 */
package ir.jallavan.rubinonew.model.api

enum class ProfileAdminActionEnum {
    Accept,
    Deny,
    Remove;
}
