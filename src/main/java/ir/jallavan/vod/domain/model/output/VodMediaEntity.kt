package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.VodRoleCastsEntity

/**
 * A video of the video part: a movie, a series, an episode of a series or a live channel. The
 * user's state for it (like, wish list, follow) is changed on the client as the user acts, and
 * sent with actionOnMedia.
 */
data class VodMediaEntity(
    @SerializedName("media_id")
    val mediaId: String?,

    @SerializedName("track_id")
    var trackId: String? = null,

    @SerializedName("title")
    val title: String?,

    @SerializedName("poster_url")
    val posterUrl: String?,

    @SerializedName("short_description")
    val shortDescription: String?,

    @SerializedName("full_description")
    val fullDescription: String? = null,

    @SerializedName("media_type")
    val mediaType: MediaType? = null,

    /** The series of an episode. */
    @SerializedName("series_id")
    val seriesId: String? = null,

    /** Length in seconds. */
    @SerializedName("media_duration")
    val mediaDuration: Int? = null,

    @SerializedName("play_status")
    val playStatus: PlayStatus? = null,

    @SerializedName("casts_data")
    val castsData: List<VodRoleCastsEntity>? = null,

    @SerializedName("in_wish_list")
    var inWishList: Boolean = false,

    @SerializedName("is_following")
    var isFollowing: Boolean = false,

    @SerializedName("like_status")
    var likeStatus: LikeStatus? = LikeStatus.NONE,

    @SerializedName("is_download_allowed")
    val isDownloadAllowed: Boolean? = null,

    @SerializedName("share_url")
    val shareUrl: String? = null,
) {
    /** How far the user has watched, in seconds. */
    data class PlayStatus(
        @SerializedName("progress_position")
        val progress_position: Int?,
    )

    enum class MediaType {
        SERIES,
        EPISODE,
    }

    enum class LikeStatus {
        NONE,
        Liked,
        Disliked,
    }
}
