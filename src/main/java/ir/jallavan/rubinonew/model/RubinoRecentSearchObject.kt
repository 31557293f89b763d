/*
 * Holds one recent-search entry, either a profile or free text; its type is fixed by whichever
 * constructor built it, and equals compares by that type first.
 */
package ir.jallavan.rubinonew.model

class RubinoRecentSearchObject {
    var type: RecentSearchTypeEnum
    var profileObject: RubinoProfileObject? = null
    var text: String? = null

    constructor(profileObject: RubinoProfileObject?) {
        this.profileObject = profileObject
        this.type = RecentSearchTypeEnum.profile
    }

    constructor(text: String?) {
        this.text = text
        this.type = RecentSearchTypeEnum.text
    }

    /**
     * Text entries match on equal text, but an entry whose text is null equals nothing, not even
     * itself. Profile entries match on profile id, and two null ids, or two null profiles, count
     * as equal.
     */
    override fun equals(other: Any?): Boolean {
        var filters = other
        if (filters is RubinoRecentSearchObject) {
            val p = filters as RubinoRecentSearchObject?
            if (p!!.type !== this.type)
                return false
            if (p.type === RecentSearchTypeEnum.text) {
                if (this.text != null) {
                    return this.text == p.text
                }
            } else if (p.type === RecentSearchTypeEnum.profile) {
                return this.profileObject?.id.equals(p.profileObject?.id)
            }
        }
        return false
    }
}
