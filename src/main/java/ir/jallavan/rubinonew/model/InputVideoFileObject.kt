/*
 * Groups a video's main file, cover, cover thumbnail and duration, which are all nullable and
 * default to null, under matching JSON keys.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class InputVideoFileObject(
    @SerializedName("main")
    var main: InputFileObject? = null,

    @SerializedName("cover")
    var cover: InputFileObject? = null,

    @SerializedName("thumbnail_cover")
    var thumbnail_cover: InputFileObject? = null,

    @SerializedName("duration")
    var duration: Long? = null
)
