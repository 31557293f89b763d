/*
 * Builds a subtitle naming the profiles a suggestion came through. If there are no such reasons,
 * it uses the suggested profile's own name instead.
 */
package ir.jallavan.rubinonew.model

import app.rbmain.a.R
import org.melriria.messenger.LocaleController

class RubinoSuggestedProfileObject(
    var profile: RubinoProfileObject?,
    var suggest_reasons: ArrayList<SuggestReasonObject>?
) {

    fun getSubtitle(): String? {
        return suggest_reasons?.let { suggestReasonList ->
            if (suggestReasonList.isNotEmpty()) {
                val str = StringBuilder(suggestReasonList[0].followed_profile?.nameString ?: "")
                // With three reasons the text is the first followed name plus the AndOther plural
                // for 2, while one or two reasons show the first name alone.
                if (suggestReasonList.size > 2) {
                    str.append(" ")
                    str.append(LocaleController.formatPluralString("AndOther", suggestReasonList.size - 1))
                }
                LocaleController.getString(R.string.rubinoFollowedBy) + " " + str
            } else
                profile?.name
        } ?: profile?.name
    }
}
