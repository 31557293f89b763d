package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.AdminAccessEnum

/**
 * access_list is a Set, so each access right can appear at most once.
 */
class SetProfileAdminInput(
    /**
     * Target profile id to become admin
     * */
    var target_profile_id: String?,

    /**
     * what action do you want to do
     *
     * Should be Set : to define new admin
     * Should be Unset : to Remove admin
     * */
    var action: SetUnsetAction?,

    var access_list: Set<AdminAccessEnum>?
)
