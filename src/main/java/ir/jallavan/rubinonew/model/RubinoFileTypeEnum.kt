/*
 * Lists the two media kinds a file can have, picture or video.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

enum class RubinoFileTypeEnum {
    /**
     * The serialized names equal the constant names, so JSON keeps these strings even if the
     * constants are renamed.
     */
    @SerializedName(value = "Picture")
    Picture,
    @SerializedName(value = "Video")
    Video
}
