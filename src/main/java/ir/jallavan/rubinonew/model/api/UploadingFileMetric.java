/*
 * Describes one upload attempt as nullable fields, with string constants for media type, stage,
 * error type and status values. stageOf turns a draft SendingStatus into one of the stage strings,
 * so stages can be stored as plain text.
 */
package ir.jallavan.rubinonew.model.api;

import ir.velsavan.iptv.insta.RubinoDraftManager;

public class UploadingFileMetric {
    public static final String MEDIA_IMAGE = "Image";
    public static final String MEDIA_VIDEO = "Video";
    public static final String MEDIA_CAROUSEL = "Carousel";

    public static final String STAGE_UPLOADING_FILE = "UploadingFile";
    public static final String STAGE_UPLOADING_COVER = "UploadingCover";
    public static final String STAGE_UPLOADING_COVER_THUMBNAIL = "UploadingCoverThumbnail";
    public static final String STAGE_UPLOADING_THUMBNAIL = "UploadingThumbnail";
    public static final String STAGE_CONVERTING = "Converting";
    public static final String STAGE_SENDING_POST = "SendingPost";

    /**
     * Returns null for a null status and for any SendingStatus outside the six listed cases, so
     * other states give null rather than an exception. For example, converting maps to
     * "Converting" and sendingPost maps to "SendingPost".
     */
    public static String stageOf(RubinoDraftManager.RubinoSendingPost.SendingStatus s) {
        if (s == null) return null;
        switch (s) {
            case uploadingFile:        return STAGE_UPLOADING_FILE;
            case uploadingCover:        return STAGE_UPLOADING_COVER;
            case uploadingCoverThumbnail:        return STAGE_UPLOADING_COVER_THUMBNAIL;
            case uploadingThumbnail:        return STAGE_UPLOADING_THUMBNAIL;
            case converting:       return STAGE_CONVERTING;
            case sendingPost:     return STAGE_SENDING_POST;
            default:                    return null;
        }
    }

    /**
     * Most error strings carry a "ClientError:" or "ServerError:" prefix. ERROR_NETWORK,
     * ERROR_SERVER and ERROR_UNKNOWN have no colon-separated prefix.
     */
    public static final String ERROR_CONVERT = "ClientError:ConvertError";
    public static final String ERROR_SERVER_TIMEOUT = "ServerError:Timeout";
    public static final String ERROR_TIMEOUT = "ClientError:Timeout";
    public static final String ERROR_LOCATION_NULL = "ClientError:LocationNull";
    public static final String ERROR_FILE_READ = "ClientError:FileRead";
    public static final String ERROR_ACTIVITY_NULL = "ClientError:ActivityNull";
    public static final String ERROR_NETWORK = "NetworkError";
    public static final String ERROR_SERVER = "ServerError";
    public static final String ERROR_UNKNOWN = "Unknown";

    public static final String STATUS_SUCCESS = "Success";
    public static final String STATUS_FAILED  = "Failed";
    public static final String STATUS_CANCELLED = "Cancelled";

    public String media_type;

    public Boolean is_streaming_upload;

    public Integer media_count;
    public Integer video_count;
    public Long video_duration_ms;

    /**
     * The STATUS_ constants are declared for this field, but it is a plain String, so nothing here
     * restricts it to them.
     */
    public String status;

    public String failed_stage;

    public String error_type;

    public String error_detail;

    public Integer attempts_count;

    public Boolean stalled;

    public String stalled_stage;

    public Long ui_clear_ms;
    public Long convert_ms;
    public Long upload_ms;
    public Long publish_ms;
    public Long total_ms;
    public Long file_size_bytes;
    public Boolean is_foreground;
}
