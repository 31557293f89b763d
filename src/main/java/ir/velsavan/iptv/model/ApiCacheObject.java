package ir.velsavan.iptv.model;

/**
 * A stored API reply: the request it answered (url, body and app version), the reply text and the
 * time, in milliseconds, after which it is no longer served.
 */
public class ApiCacheObject {

    public String url;
    public String input;
    public String app_version;
    public String output;
    public long expiredTime;

    public ApiCacheObject(String url, String input, String app_version, String output, Long expiredTime) {
        this.url = url;
        this.input = input;
        this.app_version = app_version;
        this.output = output;
        this.expiredTime = expiredTime != null ? expiredTime : 0;
    }
}
