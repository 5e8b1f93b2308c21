// Stand-in for the weibo4android (Sina weibo) SDK: no network; see README.
package weibo4android.http;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import weibo4android.WeiboException;

public class RequestToken {

    private final String token;
    private final String tokenSecret;

    public RequestToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /** The service's sign-in page for this token; the app appends its oauth_callback. */
    public String getAuthenticationURL() {
        return "http://api.weibo.example/oauth/authorize?oauth_token=" + token;
    }

    /** The access token issued for the verifier the sign-in page returned with. */
    public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException(); // as the SDK's request does on the UI thread
        }
        if (oauthVerifier == null || oauthVerifier.length() == 0) {
            throw new WeiboException("401 Unauthorized: no oauth_verifier");
        }
        return new AccessToken("at" + token + oauthVerifier, "as" + tokenSecret + oauthVerifier);
    }
}
