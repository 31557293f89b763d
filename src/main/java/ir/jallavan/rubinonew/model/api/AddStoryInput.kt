/*
 * Holds the fields for adding a story, with Gson @SerializedName mapping each camelCase property
 * to a snake_case JSON key. storyType, rnd, width and height are required constructor arguments,
 * and every other property defaults to null. pictureFile and videoFile are both optional, and
 * nothing in this class ties either one to storyType. All properties are val, so a new instance is
 * needed to change any field.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

import ir.jallavan.rubinonew.model.InputPictureFileObject
import ir.jallavan.rubinonew.model.InputVideoFileObject
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum
import ir.jallavan.rubinonew.model.StorySettings

import java.util.ArrayList

class AddStoryInput(
    @SerializedName("picture_file")
    val pictureFile: InputPictureFileObject? = null,
    @SerializedName("video_file")
    val videoFile: InputVideoFileObject? = null,
    @SerializedName("story_type")
    val storyType: RubinoFileTypeEnum,
    @SerializedName("rnd")
    val rnd: Int,
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("widget_story_list")
    val widgetStoryList: ArrayList<InputWidgetStoryObject>? = null,
    @SerializedName("for_close_friend")
    val forCloseFriend: ArrayList<String>? = null,
    @SerializedName("story_settings")
    val storySettings: StorySettings? = null,
    @SerializedName("brand_partnership_profile_ids")
    val brandPartnershipProfileIds: ArrayList<String>? = null
)
