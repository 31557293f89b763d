/*
 * Describes one media file of a post and derives display data from it. The image URL prefers the
 * video's main cover when the type is Video and that cover is set; otherwise it uses the picture
 * URL. Tags become PostTagObject entries, InputPostTag inputs, or a map from each tag to a pixel
 * Point scaled from its percent position.
 */
package ir.jallavan.rubinonew.model

import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject

import org.melriria.ui.Components.Point

data class PostFileObject(
    val picture_file: PictureFileObject?,
    val video_file: VideoFileObject?,
    val file_type: RubinoFileTypeEnum?,
    val tag_list: ArrayList<PostTag>?,
    val product_list: ArrayList<PostProduct>?,
    val alt_text: String?
) {
    val isVideo: Boolean
        get() = file_type === RubinoFileTypeEnum.Video

    fun getImageUrl(): String? {
        return if (this.isVideo && this.video_file?.main_cover_url!=null) {
            this.video_file?.main_cover_url
        } else {
            this.picture_file?.picture_url
        }
    }

    fun getTagIfExist(profileID: String): PostTag? {
        return tag_list?.firstOrNull{ it.profile?.id == profileID}
    }

    fun getTagObjectList(): List<PostTagObject> {
        val tagList = tag_list ?: return listOf()
        return tagList.map {tag ->
            PostTagObject().also {
                // tagId is the first index of an equal tag in the list, found by a linear search.
                it.tagId = tagList.indexOf(tag)
                it.profileId = tag.profile?.id
                it.profileObject = tag.getProfileTryFromMap()
                // Video tags keep the object's default positions; images fall back to 0 when the
                // position or a coordinate is null.
                if (!this.isVideo) {
                    it.xPositionPercent = tag.position?.x ?: 0.0f
                    it.yPositionPercent = tag.position?.y ?: 0.0f
                }
            }
        }
    }

    fun getInputTagList(): List<InputPostTag>? {
        return tag_list?.map {
            InputPostTag().also{ tag ->
                tag.position = it.position;
                tag.profile_id = it.profile?.id
            }
        }
    }

    fun getTagObjectMap(thumbnailSizeMax: Float, thumbnailSizeMaxHeight: Float): HashMap<PostTagObject, Point> {
        val res = hashMapOf<PostTagObject, Point>()

        val tagObjectList = getTagObjectList()

        // Example: percents 0.5 and 0.25 with sizes 200 and 400 give Point(100, 100).
        tagObjectList.forEach { tagObject ->
            res[tagObject] = Point(tagObject.xPositionPercent * thumbnailSizeMax, tagObject.yPositionPercent * thumbnailSizeMaxHeight)
        }
        return res
    }


}
