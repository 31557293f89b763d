/*
 * Holds four visibility flags for a post. equals compares exactly these flags, and copySetting
 * returns a new instance carrying the same values, so the copy compares equal until one of its
 * vars changes.
 */
package ir.jallavan.rubinonew.model

data class PostSettingsObject (
    var hide_comment_count: Boolean = false,
    var hide_like_count: Boolean = false,
    var show_only_close_friend: Boolean=false,
    var hide_share_count:Boolean=false,
    ) {
    /**
     * Null or any object that is not a PostSettingsObject gives false; otherwise all four flags
     * must match.
     */
    override fun equals(other: Any?): Boolean {
        val item = (other as? PostSettingsObject) ?: return false
        return hide_comment_count == item.hide_comment_count &&
                hide_like_count == item.hide_like_count &&
                show_only_close_friend == item.show_only_close_friend &&
                hide_share_count == item.hide_share_count
    }

    /**
     * Starts from a default instance and assigns every flag, so later changes to the copy leave
     * this object untouched.
     */
    fun copySetting(): PostSettingsObject {
        return PostSettingsObject().also {
            it.hide_comment_count = hide_comment_count
            it.hide_like_count = hide_like_count
            it.show_only_close_friend = show_only_close_friend
            it.hide_share_count = hide_share_count
        }
    }

}
