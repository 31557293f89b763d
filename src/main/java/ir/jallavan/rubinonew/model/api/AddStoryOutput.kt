/*
 * Wraps a nullable story, read from the JSON key "story" through Gson.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

import ir.jallavan.rubinonew.model.StoryObject

class AddStoryOutput(
    @SerializedName("story")
    val story: StoryObject?
)
