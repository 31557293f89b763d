/*
 * Ties a tagged profile to a position, and prefers the profile that the selected account's
 * RubinoCore holds under the same id.
 */
package ir.jallavan.rubinonew.model

import ir.jallavan.rubinonew.RubinoCore

import org.melriria.messenger.AccountInstance
import org.melriria.messenger.UserConfig

data class PostTag(
	var position: PointPositionObject? = null,
	var profile: RubinoProfileObject? = null,
) {
	fun getProfileTryFromMap(): RubinoProfileObject? {
		// A null or empty id cannot be looked up, so the stored profile is returned as is, even if
		// null.
		if(profile?.id.isNullOrEmpty()) {
			return profile
		}
		else{
			val rubinoCore: RubinoCore = AccountInstance.getInstance(UserConfig.selectedAccount).rubinoCore
			// Falls back to the stored profile when the map has no entry.
			return rubinoCore.getProfileFromMap(profile?.id) ?: profile
		}
	}

}
