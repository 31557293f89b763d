/*
 * Describes a report by its record key, per-model profile or post ids, an Int reason code and the
 * model kind, all nullable.
 */
package ir.jallavan.rubinonew.model.api

class ReportRecordInput(
    val record_key: String?,
    val post_profile_id: String?,
    val story_profile_id: String?,
    val live_profile_id: String?,
    val comment_post_id: String?,
    val reason: Int?,
    val model: ReportModelEnum?
)
