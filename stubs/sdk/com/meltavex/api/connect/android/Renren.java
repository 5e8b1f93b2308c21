// Stand-in for the Renren Connect SDK: no network; sign-in keeps the token the sign-in page hands back,
// posting keeps what was sent; see README.
package com.meltavex.api.connect.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.meltavex.api.connect.android.exception.RenrenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Renren {

    public static final String[] DEFAULT_PERMISSIONS = {"publish_share", "status_update"};

    /** The parameters of every API call made through any Renren, oldest first. */
    public static final List<Bundle> POSTED = Collections.synchronizedList(new ArrayList<Bundle>());

    private static final String SESSION = "renren_connect";
    private static final String ACCESS_TOKEN = "access_token";

    private final Context mContext;

    public Renren(String apiKey, String secret, String appId, Context context) {
        mContext = context;
    }

    private SharedPreferences session(Context context) {
        return context.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
    }

    /** The stored session's token, null when not signed in. */
    public String getAccessToken() {
        return session(mContext).getString(ACCESS_TOKEN, null);
    }

    /** Stores the token the sign-in page handed back. */
    public void updateAccessToken(String accessToken) throws RenrenException {
        if (accessToken == null || accessToken.length() == 0) {
            throw new RenrenException(-1, "no access token", "");
        }
        session(mContext).edit().putString(ACCESS_TOKEN, accessToken).commit();
    }

    /** Calls the API method named in the bundle ("method") with the session's token. */
    public String requestJSON(Bundle parameters) throws RenrenException {
        if (getAccessToken() == null) {
            return "{\"error_code\":450,\"error_msg\":\"not signed in\"}";
        }
        POSTED.add(new Bundle(parameters));
        return "{\"id\":" + POSTED.size() + "}";
    }

    public String logout(Context context) {
        session(context).edit().remove(ACCESS_TOKEN).commit();
        return "true";
    }
}
