/*
 * Pairs target profile ids, held in a Set so duplicates collapse to one, with a single
 * set-or-unset action.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

data class CloseFriendActionInput(
    @SerializedName("target_profile_ids")
    val target_profile_ids: Set<String>,
    @SerializedName("action_type")
    val actionType: SetUnsetAction
)
