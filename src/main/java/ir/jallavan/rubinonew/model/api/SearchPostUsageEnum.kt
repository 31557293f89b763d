/*
 * Lists the four usage values that SearchPostInput's usage field can carry.
 */
package ir.jallavan.rubinonew.model.api

enum class SearchPostUsageEnum {
    Search,
    Hashtag,
    Reels,
    Location,
}
