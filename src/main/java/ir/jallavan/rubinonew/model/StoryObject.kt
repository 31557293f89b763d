/*
 * Holds a story read from JSON under Gson field names and converts it into the older story model.
 * toLegacy copies the shared fields and converts each widget with its own toLegacy. It then takes
 * the file URLs from either the video or the picture object, depending on isVideo.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

data class StoryObject(
    @SerializedName("id") val id: String?,
    @SerializedName("story_type") val storyType: RubinoFileTypeEnum?,
    @SerializedName("creator") val creator: RubinoProfileObject?,
    @SerializedName("picture_file") val pictureFile: PictureFileObject?,
    @SerializedName("video_file") val videoFile: VideoFileObject?,
    @SerializedName("create_date") val createDate: Long = 0,
    @SerializedName("viewer_count") val viewerCount: Int = 0,
    @SerializedName("w_h_ratio") val whRatio: Float = 0f,
    @SerializedName("widget_story_list") val widgetStoryList: ArrayList<WidgetStoryObject>? = null,
    @SerializedName("only_close_friend") val onlyCloseFriend: Boolean = false,
    @SerializedName("story_settings") val storySettings: StorySettings? = null,
    @SerializedName("story_relation_status") val storyRelationStatus: StoryRelationStatus? = null,
    @SerializedName("track_id") val trackId: String? = null,
    @SerializedName("chat_object_guid") val chatGuid: String? = null,
    @SerializedName("chat_object_type") val chatType: String? = null
) {
    /**
     * Only the Video type counts, so a null or any other type is handled as a picture.
     */
    fun isVideo(): Boolean {
        return storyType == RubinoFileTypeEnum.Video
    }
    fun toLegacy():ir.velsavan.iptv.model.StoryObject{
        val s=ir.velsavan.iptv.model.StoryObject()
        s.id=id
        // Only the creator's id carries over, as profile_id, and a null creator leaves it null.
        s.profile_id=creator?.id
        s.story_type=if (isVideo()) ir.velsavan.iptv.model.StoryObject.StoryTypeEnum.Video else ir.velsavan.iptv.model.StoryObject.StoryTypeEnum.Picture
        s.create_date=createDate
        s.viewer_count=viewerCount
        s.w_h_ratio=whRatio
        // A null widget list stays null in the result rather than becoming empty.
        s.widget_story_list = widgetStoryList?.let { list ->
            val l:ArrayList<ir.velsavan.iptv.model.WidgetStoryObject> = ArrayList()
            list.forEach {
                l.add(it.toLegacy())
            }
            l
        }
        if(isVideo()){
            s.full_file_url=videoFile?.video_url
            s.full_thumbnail_url=videoFile?.thumbnail_cover_url
            s.full_snapshot_url=videoFile?.main_cover_url
            // A missing video file or duration gives 0.
            s.duration=videoFile?.duration ?: 0
        }else{
            s.full_file_url=pictureFile?.picture_url
            s.full_thumbnail_url=pictureFile?.thumbnail_url
            // Pictures reuse the picture URL as the snapshot and leave duration unset.
            s.full_snapshot_url=pictureFile?.picture_url

        }

     return s;
    }
}
