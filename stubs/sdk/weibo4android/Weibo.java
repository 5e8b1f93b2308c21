// Stand-in for the weibo4android (Sina weibo) SDK: no network; sign-in hands back tokens, posting keeps the text; see README.
package weibo4android;

import weibo4android.http.ImageItem;
import weibo4android.http.RequestToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Weibo {

    /** The statuses posted through any Weibo, oldest first. */
    public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

    private static final Random RANDOM = new Random();

    public static String CONSUMER_KEY = "";
    public static String CONSUMER_SECRET = "";

    private String token;

    /**
     * The proxy is ignored in this stub, which sends nothing; the SDK sends its requests through
     * it.
     */
    public void setHttpProxy(String host, int port) {
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
    }

    /** A new request token, whose sign-in page returns to the oauth_callback appended to its URL. */
    public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
        return new RequestToken(Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36),
                Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36));
    }

    /** Accepts the status from a signed-in client. */
    public void updateStatus(String status) throws WeiboException {
        post(status);
    }

    /** Accepts the status from a signed-in client; the picture is not kept. */
    public void uploadStatus(String status, ImageItem item) throws WeiboException {
        post(status);
    }

    private void post(String status) throws WeiboException {
        if (token == null || token.length() == 0) {
            throw new WeiboException("401 Unauthorized: no access token");
        }
        POSTED.add(status);
    }
}
