package ir.jallavan.rubinonew.model

/**
 * The constant names are lowercase, and valueOf lookups are case-sensitive.
 */
enum class RecentSearchTypeEnum {
    profile,
    text
}
