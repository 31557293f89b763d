/*
 * Carries nullable counts of new follow requests and general notifications, defaulting zero.
 */
package ir.jallavan.rubinonew.model

data class NotificationStatistics(var new_follow_request_count: Int? = 0, var new_general_count: Int? = 0)
