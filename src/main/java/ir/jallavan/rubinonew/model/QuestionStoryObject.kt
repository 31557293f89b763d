/*
 * Gson model for a question story, which carries only nullable content text.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class QuestionStoryObject(@SerializedName("content")
                      val content: String? = null) {
}
