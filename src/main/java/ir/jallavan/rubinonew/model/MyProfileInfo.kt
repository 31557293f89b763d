/*
 * Nullable profile summary: default flag, new follow-request and notification counts, gender and
 * birth date.
 */
package ir.jallavan.rubinonew.model

data class MyProfileInfo(val is_default: Boolean?, val new_follow_request_count: Int?, val new_notification_count: Int?, val gender:String?, val date_of_birth:String?)
