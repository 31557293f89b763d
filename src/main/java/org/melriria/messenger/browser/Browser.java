package org.melriria.messenger.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.melriria.messenger.FileLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opening links outside the app, and small link helpers. */
public class Browser {

    private static final Pattern USERNAME_PATTERN = Pattern.compile("^@([A-Za-z][A-Za-z0-9_.]{2,31})$");

    public static void openUrl(Context context, String url) {
        openUrl(context, url, true, true);
    }

    public static void openUrl(Context context, String url, boolean allowCustom) {
        openUrl(context, url, allowCustom, true);
    }

    /** Opens the link in the app that handles it (a browser for web links); a link without a scheme is taken as https. */
    public static void openUrl(Context context, String url, boolean allowCustom, boolean tryTelegraph) {
        if (context == null || url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }

    /** The link written again with another host (e.g. the host in Unicode instead of punycode). */
    public static String replaceHostname(Uri originalUri, String newHostname) {
        String scheme = originalUri.getScheme();
        String userInfo = originalUri.getEncodedUserInfo();
        int port = originalUri.getPort();
        String path = originalUri.getEncodedPath();
        String query = originalUri.getEncodedQuery();
        String fragment = originalUri.getEncodedFragment();
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append("://");
        }
        if (userInfo != null) {
            sb.append(userInfo).append("@");
        }
        if (newHostname != null) {
            sb.append(newHostname);
        }
        if (port != -1) {
            sb.append(":").append(port);
        }
        if (path != null) {
            sb.append(path);
        }
        if (query != null) {
            sb.append("?").append(query);
        }
        if (fragment != null) {
            sb.append("#").append(fragment);
        }
        return sb.toString();
    }

    /** The username of a mention link "@name", or null when the link is no mention. */
    public static String extractUsername(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = USERNAME_PATTERN.matcher(url.trim());
        return matcher.matches() ? matcher.group(1) : null;
    }
}
