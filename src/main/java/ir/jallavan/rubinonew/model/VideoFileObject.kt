/*
 * Holds a video URL, main and thumbnail cover URLs and a duration, all nullable.
 */
package ir.jallavan.rubinonew.model

data class VideoFileObject(
    val video_url: String?,
    val main_cover_url: String?,
    val thumbnail_cover_url: String?,
    val duration: Int?
)
