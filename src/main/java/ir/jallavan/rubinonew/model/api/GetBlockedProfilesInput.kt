/*
 * Holds the blocked-profiles request; start_id defaults to null and can be changed later.
 */
package ir.jallavan.rubinonew.model.api

data class GetBlockedProfilesInput(var start_id: String? = null)
