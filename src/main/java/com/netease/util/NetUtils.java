package com.netease.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLDecoder;

/**
 * Network state of the active connection, plus small URL and proxy helpers.
 */
public class NetUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no active network, so every check answers
        // false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when there is an active connection that is connected.
     */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // An active network may still be connecting, so only isConnected counts as available.
        return info != null && info.isConnected();
    }

    public static boolean isWIFI(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // This checks the type only, not whether the Wi-Fi link is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active connection is mobile data through the "cmwap" access point, which
     * needs the 10.0.0.172 proxy.
     */
    public static boolean isCMWAP(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // On mobile networks getExtraInfo holds the access point name. It is compared ignoring
        // case, so "CMWAP" also matches.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && "cmwap".equalsIgnoreCase(info.getExtraInfo());
    }

    /**
     * Returns the URL-decoded value of the query parameter key, or "" when the URL has none.
     */
    public static String parseURL(String url, String key) {
        if (url == null || key == null) {
            return "";
        }
        int index = url.indexOf('?');
        // With no '?', the whole string is scanned as a query, so "a=1&b=2" works too.
        String query = index < 0 ? url : url.substring(index + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no name or no '='. The first pair with the key wins.
            if (eq > 0 && key.equals(pair.substring(0, eq))) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return "";
    }

    /**
     * Routes the JVM's HTTP connections (HttpURLConnection) through host:port.
     */
    public static void setHttpProxy(String host, String port) {
        // This applies to the whole process and to every HttpURLConnection opened afterwards. The
        // HttpClient instances built here do not read these properties.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
    }
}
