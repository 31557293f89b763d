package ir.velsavan.iptv;

import java.util.ArrayList;

/**
 * The messenger API base URLs used when the server has not yet sent its own list. They come from
 * the setting {@code api.urls} (a system property: comma-separated URLs, each ending in '/').
 */
public class ServerUrls {

    public static final String SETTING_API_URLS = "api.urls";

    public static final ArrayList<String> defaultApiUrls = readUrls(System.getProperty(SETTING_API_URLS, ""));

    private static ArrayList<String> readUrls(String setting) {
        ArrayList<String> urls = new ArrayList<>();
        for (String url : setting.split(",")) {
            url = url.trim();
            if (!url.isEmpty()) {
                urls.add(url.endsWith("/") ? url : url + "/");
            }
        }
        return urls;
    }
}
