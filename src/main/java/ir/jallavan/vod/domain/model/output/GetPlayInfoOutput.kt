/*
 * Carries the play info for one VOD item, read by Gson from snake_case JSON keys. It holds the
 * media and whether access is granted, plus a link and text for when it is not. It also holds the
 * start position, messages, skips, commercial ads, play data, a suggestion and subtitles. Buffer
 * time, a screen-capture flag, a session id and channel media entries complete it.
 */
package ir.jallavan.vod.domain.model.output

import com.google.gson.annotations.SerializedName
import ir.jallavan.vod.domain.model.ChannelMedia
import ir.jallavan.vod.domain.model.VodPlayCommercialObject
import ir.jallavan.vod.domain.model.VodPlayMessageObject
import ir.jallavan.vod.domain.model.VodPlaySkipObject
import ir.velsavan.iptv.model.Link

/**
 * Only media and hasAccess are non-nullable without a default; the list fields and bufferTime are
 * var, so they can be replaced after parsing.
 */
class GetPlayInfoOutput(
    @SerializedName("media")
    val media: VodMediaEntity,

    @SerializedName("has_access")
    val hasAccess: Boolean,

    @SerializedName("not_access_message_link")
    val notAccessMessageLink: Link?,

    @SerializedName("not_access_message_text")
    val notAccessMessageText: String?,

    @SerializedName("start_play_time")
    val start_play_time: Int?,

    @SerializedName("play_messages")
    var play_messages: ArrayList<VodPlayMessageObject>?,

    @SerializedName("play_skips")
    var play_skips: ArrayList<VodPlaySkipObject>?,

    @SerializedName("play_commercial_ads")
    var play_commercial_ads: ArrayList<VodPlayCommercialObject>?,

    @SerializedName("play_data")
    val play_data: PlayDataObject?,

    @SerializedName("play_suggestion")
    val play_suggestion: PlaySuggestionObject?,

    @SerializedName("subtitles")
    var subtitles: ArrayList<VodSubtitleDataObject>?,

    @SerializedName("buffer_time")
    var bufferTime: Int = 0,

    @SerializedName("disallow_screen_capture")
    val disallowScreenCapture: Boolean = false, //if true no screenshot and no screen record allowed

    @SerializedName("session_id")
    val session_id: String? = null,

    @SerializedName("channel_medias")
    var channelMedias: ArrayList<ChannelMedia>? = null,

    )
