package ir.velsavan.iptv.model;

/**
 * One media shown long enough to count as seen, as reported to the server.
 */
public class VodImpressionObject {

    public String track_id;
    public String media_id;

    /** The same media shown in the same list (track) has the same key. */
    public String getKey() {
        return media_id + "_" + track_id;
    }
}
