/*
 * Response carrying a single profile that may be null.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

data class GetProfileInfoOutput(
    val profile: RubinoProfileObject?,
)
