/*
 * Story widget payload carrying one hashtag string, serialized by Gson as "hashtag".
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

class HashtagStoryObject(
    @SerializedName("hashtag")
    val hashtag:String?,
)
