/*
 * Wraps one nullable ProfileAdminObject in a mutable field, with no other state.
 */
package ir.jallavan.rubinonew.model.api

class ProfileAdminActionOutput(
    var admin : ProfileAdminObject?
)
