// Stand-in for the Sina SDK sample's OAuthConstant (a holder of the request token); see README.
package com.netease.book.weibo;

import weibo4android.http.RequestToken;

/**
 * Holds the Sina request token between WeiboLogin's request step and its callback.
 */
public class OAuthConstant {

    private static OAuthConstant instance = null;

    private RequestToken requestToken;

    public static synchronized OAuthConstant getInstance() {
        if (instance == null) {
            instance = new OAuthConstant();
        }
        return instance;
    }

    public RequestToken getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(RequestToken requestToken) {
        this.requestToken = requestToken;
    }
}
