/*
 * Holds nullable timing, count and byte measurements of one file load. Two string constants are
 * declared for its view_type field.
 */
package ir.jallavan.rubinonew.model.api;

public class LoadingFileMetric {
    public static final String VIEW_TYPE_SIMPLE = "Simple";
    public static final String VIEW_TYPE_REELS = "Reels";

    public String view_type;

    public Long startup_buffering_ms;

    public Long watch_ms;
    public Long rebuffer_ms;

    public Integer loading_count;
    public Boolean reached_first_frame;
    public Long startup_ms;
    public Long downloaded_bytes;
}
