/*
 * A profile feature, given as a type string plus a badge URL, both nullable.
 */
package ir.jallavan.rubinonew.model

data class ProfileFeatureObject (
    val badge_url: String?,
    val feature_type: String?,
    )
