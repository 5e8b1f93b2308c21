// Stand-in for the weibo4android (Sina weibo) SDK: no network; see README. No instance is ever made.
package weibo4android.http;

import weibo4android.WeiboException;

public abstract class RequestToken {

    public abstract String getAuthenticationURL();

    public abstract AccessToken getAccessToken(String oauthVerifier) throws WeiboException;
}
