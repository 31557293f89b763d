/*
 * Response holding a non-null set of AdminAccessEnum values, so no duplicates.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.AdminAccessEnum

class GetSettingAdminPermissionsOutput(
    var permissions: Set<AdminAccessEnum>
)
