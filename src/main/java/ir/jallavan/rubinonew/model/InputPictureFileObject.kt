/*
 * Groups a main image file and its thumbnail, each an optional InputFileObject.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class InputPictureFileObject(
    @SerializedName("main")
    var main: InputFileObject? = null,

    @SerializedName("thumbnail")
    var thumbnail: InputFileObject? = null
)
