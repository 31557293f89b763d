/*
 * Profile contact entry pairing a ContactTypeEnum with its value string, compared by value as a
 * data class.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.ContactTypeEnum

data class InputProfileContact(
    var contact_type: ContactTypeEnum?,
    var contact_value: String?
)
