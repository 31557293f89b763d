/*
 * Holds nullable admin entries and derives from them both the admins' profiles, which may include
 * nulls, and one profile's access set.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.AdminAccessEnum
import ir.jallavan.rubinonew.model.RubinoProfileObject

class GetProfileAdminsOutput(
    var admins: ArrayList<ProfileAdminObject>?,
) {
  fun getProfiles(): ArrayList<RubinoProfileObject?>? {
    return admins?.let { list -> list.mapTo(ArrayList(list.size)) { it.profile } }
  }

  /**
   * Returns access_list from the first admin whose profile id equals profileId, or null when none
   * matches.
   */
  fun getAdminAccessIfExist(profileId: String): Set<AdminAccessEnum>? {
    admins?.find {
      profileId == it.profile?.id
    }?.apply {
      return access_list
    }
    return null
  }
}
