/*
 * Empty request for fetching admin permissions; it declares no fields at all.
 */
package ir.jallavan.rubinonew.model.api

class GetSettingAdminPermissionsInput()
