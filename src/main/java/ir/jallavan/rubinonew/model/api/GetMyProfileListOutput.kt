/*
 * Profile list response with owner and admin permission sets, each map keyed by a String.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.AdminAccessEnum
import ir.jallavan.rubinonew.model.RubinoProfileObject
import ir.velsavan.iptv.model.Rubino

class GetMyProfileListOutput(
    var profiles: ArrayList<RubinoProfileObject>?,
    var owner_permissions: Map<String, Set<Rubino.ProfilePermissionsEnum>>?,
    var admin_permissions: Map<String, Set<AdminAccessEnum>>?
) {
    fun getNotAdminProfiles(): ArrayList<RubinoProfileObject>? {
        // Copies only profiles whose isMainOrOwner is true into a new ArrayList; a null profiles
        // gives null.
        return profiles?.filter { it.isMainOrOwner }?.let { ArrayList(it) }
    }
}
