/*
 * Seven post actions, one of which PostActionInput selects through its action field.
 */
package ir.jallavan.rubinonew.model.api

enum class PostActionEnum {
    Like,
    Unlike,
    Archive,
    Unarchive,
    Bookmark,
    Unbookmark,
    Remove;
}
