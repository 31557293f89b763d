/*
 * A data class wrapping one nullable, mutable RubinoProfileObject.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

data class UpdateProfileOutput(
    var profile: RubinoProfileObject?
)
