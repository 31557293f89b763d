/*
 * Gson model for a hashtag with its content, public post count and thumbnail URL. It also builds a
 * display label, which is kept out of serialization by @Transient.
 */
package ir.jallavan.rubinonew.model

import app.rbmain.a.R

import ir.velsavan.iptv.helper.NumberUtils

import org.melriria.messenger.LocaleController

class RubinoHashtagObject(var content: String?,
                          var public_post_count: Int?,
                          var full_post_thumbnail_url: String?,
                          @Transient var postCountString: String? = null) {

    /**
     * Must run before postCountString is read. A null, zero or negative count gives "", so only
     * positive counts get a formatted number plus the localized post word.
     */
    fun createPostCountString() {
        postCountString = public_post_count?.let {
            if (it > 0) "${NumberUtils.toCuteStringWithKOrMEnglish(it)} ${LocaleController.getString(R.string.rubinoPostEn)}" else ""
        } ?: ""
    }

}
