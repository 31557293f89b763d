/*
 * Wraps the created profile, which may come back as null.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

class CreateProfileOutput(
    val profile: RubinoProfileObject?,
)
