/*
 * Builds the V5 request JSON for one account. The method name and input go into a "data" object
 * together with client details and a background flag, and that object is wrapped with the API
 * version and, when present, the auth. ClientInfo is filled from the running package and
 * serialized through the app's Gson.
 */
package syviRel.model;

import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.UserConfig;

import java.util.Locale;

/**
 * The V5 request envelope of the messenger-style APIs for one account:
 * {"api_version":"5","auth":…,"data":{"method":…,"input":…,"client":…,"is_background":…}}.
 */
public class MessangerInput2 {

    private final String auth;
    private final int currentAccount;

    public MessangerInput2(String auth, int currentAccount) {
        this.auth = auth;
        this.currentAccount = currentAccount;
    }

    /** The envelope with the method data left readable (not encrypted). */
    public JSONObject getJsonObjectV5Undecrypted(String method, JSONObject input) {
        try {
            JSONObject data = new JSONObject();
            data.put("method", method);
            // A null input is sent as an empty object {} rather than left out.
            data.put("input", input != null ? input : new JSONObject());
            // Gson gives a JSON string, which is parsed back so "client" nests as an object and
            // not as a quoted string.
            data.put("client", new JSONObject(ApplicationLoader.getGson().toJson(new ClientInfo())));
            // True when this account is not the selected one or the main screen is paused; for
            // example account 1 while account 0 is selected gives true.
            data.put("is_background", currentAccount != UserConfig.selectedAccount || ApplicationLoader.mainInterfacePaused);
            JSONObject json = new JSONObject();
            json.put("api_version", "5");
            // A null auth leaves the "auth" key out entirely.
            if (auth != null) {
                json.put("auth", auth);
            }
            json.put("data", data);
            return json;
        } catch (JSONException e) {
            // Any JSON failure, including parsing the Gson output, becomes unchecked so callers
            // need no try.
            throw new IllegalStateException(e);
        }
    }

    /** Which app build sends a request. */
    public static class ClientInfo {
        public String app_name;
        public String app_version;
        public String platform = "Android";
        /**
         * Read from the default locale when the object is created, for example "en".
         */
        public String lang_code = Locale.getDefault().getLanguage();

        public ClientInfo() {
            // Without an application context, app_name and app_version stay null.
            if (ApplicationLoader.applicationContext != null) {
                app_name = ApplicationLoader.applicationContext.getPackageName();
                try {
                    PackageInfo info = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(app_name, 0);
                    app_version = info.versionName;
                } catch (Exception e) {
                    app_version = null;
                }
            }
        }
    }
}
