/*
 * Tags a location search request by its usage, either Search or AddPost.
 */
package ir.jallavan.rubinonew.model.api

enum class SearchLocationUsage{
    Search,
    AddPost
}
