// Stand-in for the Renren Connect SDK's URL helpers (plain string work, no network); see README.
package com.meltavex.api.connect.android;

import android.net.Uri;
import android.os.Bundle;

public class Util {

    /** Reads the key=value pairs of both the query and the fragment. */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        int start = url.indexOf('?');
        if (start < 0) {
            start = url.indexOf('#');
        }
        if (start < 0) {
            return values;
        }
        for (String pair : url.substring(start + 1).split("[&#]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(key)).append('=').append(Uri.encode(params.getString(key)));
        }
        return sb.toString();
    }
}
