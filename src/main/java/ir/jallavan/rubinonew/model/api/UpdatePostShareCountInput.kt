/*
 * The type field defaults to the string "Message". The target id and target type have no defaults,
 * so callers must always pass them.
 */
package ir.jallavan.rubinonew.model.api

import ir.aaap.messengercore.model.ChatType

class UpdatePostShareCountInput(

    var post_id: String? = null,

    var post_profile_id: String? = null,

    var type: String = SharePostTypeEnum.Message.name,

    var target_object_id: String?,

    var target_object_type: ChatType?,

    var track_id: String? = null
)
