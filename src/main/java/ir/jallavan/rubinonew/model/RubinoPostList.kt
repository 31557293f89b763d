/*
 * Mutable holder for one page of posts and feed parts, with a continuation flag and the next start
 * id.
 */
package ir.jallavan.rubinonew.model

import ir.jallavan.rubinonew.model.api.FeedPart
import ir.velsavan.iptv.model.RubinoNewPostObject

class RubinoPostList() {
    var hasContinue = false
    /**
     * Null when no further start id is known; nothing here keeps it in step with hasContinue.
     */
    var nextStartId: String? = null
    var selectedPost: RubinoNewPostObject? = null
    var posts = ArrayList<RubinoNewPostObject>()
    var feedParts = ArrayList<FeedPart>()
    var isAutoScrollEnable = false
}
