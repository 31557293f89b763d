/*
 * Gson model for a quiz story: its question content, choice texts, per-choice counts, total
 * answers, the correct and selected indexes, and a widget state.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

/**
 * The index fields default to -1, which is never a valid list index. Both list fields may be null,
 * so read them with null checks.
 */
class QuizStoryObject(@SerializedName("content")
                      val content: String? = null,
                      @SerializedName("choices_list")
                      val choicesList: ArrayList<String>? = null,
                      @SerializedName("choices_count_list")
                      val choicesCountList: ArrayList<Int>? = null,
                      @SerializedName("answer_count")
                      val answerCount: Int = 0,
                      @SerializedName("correct_index")
                      val correctIndex: Int = -1,
                      @SerializedName("selection_index")
                      val selectionIndex: Int = -1,
                      @SerializedName("state")
                      val state: WidgetStateEnum? = null) {
}
