/*
 * Holds a mutable, non-null list of profile objects.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.RubinoProfileObject

import java.util.ArrayList

class CloseFriendActionOutput(
    var profiles: ArrayList<RubinoProfileObject>
)
