/*
 * Response holding one nullable ProfileAdminObject in the mutable admin field.
 */
package ir.jallavan.rubinonew.model.api

class SetProfileAdminOutput(
     var admin: ProfileAdminObject?
)
