/*
 * Holds the boost link request; all three fields must be passed, may be null, and stay mutable.
 */
package ir.jallavan.rubinonew.model.api

class GetBoostUrlInput(
    var object_id: String?,
    var post_profile_id: String?,
    var type: BoostTypeEnum?,
) {}
