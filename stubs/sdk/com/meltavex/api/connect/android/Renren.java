// Stand-in for the Renren Connect SDK: no network, no session is ever held; see README.
package com.meltavex.api.connect.android;

import android.content.Context;
import android.os.Bundle;

import com.meltavex.api.connect.android.exception.RenrenException;

public class Renren {

    public static final String[] DEFAULT_PERMISSIONS = {"publish_share", "status_update"};

    public Renren(String apiKey, String secret, String appId, Context context) {
    }

    /** Always null: no account can be bound in this build. */
    public String getAccessToken() {
        return null;
    }

    public void updateAccessToken(String accessToken) throws RenrenException {
        String message = "no Renren service in this build";
        throw new RenrenException(-1, message, message);
    }

    /** Calls the API method named in the bundle ("method") with the session's token. */
    public String requestJSON(Bundle parameters) throws RenrenException {
        String message = "no Renren service in this build";
        throw new RenrenException(-1, message, message);
    }

    public String logout(Context context) {
        return "";
    }
}
