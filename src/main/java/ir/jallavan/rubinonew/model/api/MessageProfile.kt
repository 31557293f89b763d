/*
 * Pairs a nullable RubinoProfileObject with a nullable status, and either may be null.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

data class MessageProfile(
    val profile : RubinoProfileObject?,
    val status : MessageProfileStatusEnum?
    )
