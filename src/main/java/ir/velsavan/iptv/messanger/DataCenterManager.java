package ir.velsavan.iptv.messanger;

import android.content.Context;

import org.melriria.messenger.ApplicationLoader;

import ir.velsavan.iptv.ServerUrls;

/**
 * The server addresses the app talks to, each read from a setting (no address is built in):
 * <ul>
 * <li>the messenger API (VOD lists, media, notifications, hashtags): key KEY_API_URL of the
 * SharedPreferences file PREFERENCES_NAME, else the first of ServerUrls.defaultApiUrls (the
 * system property "api.urls");</li>
 * <li>the assistant API: key KEY_AI_API_URL of that file, else the system property of the same
 * name.</li>
 * </ul>
 * An address set nowhere is empty; a set one always ends in '/'.
 */
public class DataCenterManager {

    public static final String PREFERENCES_NAME = "data_center";
    public static final String KEY_API_URL = "api.url";
    public static final String KEY_AI_API_URL = "ai.api.url";

    private static DataCenterManager instance;

    public static synchronized DataCenterManager getInstance() {
        if (instance == null) {
            instance = new DataCenterManager();
        }
        return instance;
    }

    public String getApiUrl() {
        String url = getStored(KEY_API_URL);
        if (url == null && !ServerUrls.defaultApiUrls.isEmpty()) {
            url = ServerUrls.defaultApiUrls.get(0);
        }
        return normalize(url);
    }

    public String getAiApiUrl() {
        String url = getStored(KEY_AI_API_URL);
        if (url == null) {
            url = System.getProperty(KEY_AI_API_URL);
        }
        return normalize(url);
    }

    private String getStored(String key) {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    private static String normalize(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (!url.isEmpty() && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }
}
