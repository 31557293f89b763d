/*
 * Poll widget payload: content text plus the choice strings, serialized by Gson as "choices_list".
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

class InputPollStoryObject(
    @SerializedName("content")
    val content:String?,
    @SerializedName("choices_list")
    val choicesList:ArrayList<String>?
)
