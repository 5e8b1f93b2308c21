// Stand-in for the weibo4android (Sina weibo) SDK: no network; see README.
package weibo4android;

import weibo4android.http.ImageItem;
import weibo4android.http.RequestToken;

public class Weibo {

    private static final String NO_SERVICE = "no Sina weibo service in this build";

    public static String CONSUMER_KEY = "";
    public static String CONSUMER_SECRET = "";

    public void setHttpProxy(String host, int port) {
    }

    public void setToken(String token, String tokenSecret) {
    }

    public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
        throw new WeiboException(NO_SERVICE);
    }

    public void updateStatus(String status) throws WeiboException {
        throw new WeiboException(NO_SERVICE);
    }

    public void uploadStatus(String status, ImageItem item) throws WeiboException {
        throw new WeiboException(NO_SERVICE);
    }
}
