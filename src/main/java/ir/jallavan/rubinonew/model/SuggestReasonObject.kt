/*
 * Pairs a nullable suggestion reason type with an optional followed profile.
 */
package ir.jallavan.rubinonew.model

class SuggestReasonObject(
    val type: SuggestReasonTypeEnum?,
    val followed_profile: RubinoProfileObject?
)
