/*
 * Lookup result pairing a nullable profile with a nullable existence status.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

data class GetProfileByUsernameOutput(
    val profile: RubinoProfileObject?,
    val status: ExistStatusEnum?,
)
