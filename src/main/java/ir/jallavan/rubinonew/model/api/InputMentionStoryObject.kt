/*
 * Mention widget payload holding one profile id, serialized by Gson as "profile_id".
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

class InputMentionStoryObject(
    @SerializedName("profile_id")
    val profileId:String?,
)
