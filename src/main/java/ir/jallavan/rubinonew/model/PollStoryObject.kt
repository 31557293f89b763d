/*
 * Reads a poll's content, choices, per-choice counts, answer count, selection index and state from
 * JSON through Gson, then copies them into a StoryPollObject.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

import ir.velsavan.iptv.model.StoryPollObject

class PollStoryObject(
    @SerializedName("content")
    val content:String? = null,
    @SerializedName("choices_list")
    val choicesList:ArrayList<String>? = null,
    @SerializedName("choices_count_list")
    val choicesCountList:ArrayList<Int>? = null,
    @SerializedName("answer_count")
    val answerCount:Int = 0,
    @SerializedName("selection_index")
    val selectionIndex:Int = -1,
    @SerializedName("state")
    val state: WidgetStateEnum? = null
) {

  fun  toLegacy(): StoryPollObject {
      val _state  = StoryPollObject()
      _state.content = content
      _state.choices_list = choicesList
      _state.choices_count_list = choicesCountList
      _state.answer_count = answerCount
      _state.selection_index = selectionIndex
      // A null state stays null; otherwise the enum's own toLegacy supplies the value.
      _state.state = state?.toLegacy()
      return _state
    }
}
