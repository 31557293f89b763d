package ir.velsavan.iptv;

import com.google.gson.Gson;

/** The app's shared helpers as the notification code reaches them; they live in the framework's loader. */
public class ApplicationLoader {

    public static Gson getGson() {
        return org.melriria.messenger.ApplicationLoader.getGson();
    }
}
