/*
 * Groups a profile, an access set and a status, and because access_list is a Set, it holds each
 * AdminAccessEnum at most once.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.AdminAccessEnum
import ir.jallavan.rubinonew.model.RubinoProfileObject

class ProfileAdminObject(
    var profile: RubinoProfileObject?,
    var access_list: Set<AdminAccessEnum>?,
    var status: AdminStatusEnum?
)
