/*
 * Holds one mutable target profile id, set from the constructor argument.
 */
package ir.jallavan.rubinonew.model.api

class RemoveProfileInput(
    target_profile_id: String?
)
{
    var target_profile_id: String? = null

    init {
        this.target_profile_id = target_profile_id
    }
}
