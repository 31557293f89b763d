/*
 * Holds a nullable RubinoProfileObject as the only field of this class, and the field is mutable.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

class ProfileActionOutput(
    var profile: RubinoProfileObject?
)
