// Stand-in for the QQ microblog SDK's sync client (QWeiboSyncApi): no network; sign-in hands back tokens,
// posting keeps the text; see README.
package com.netease.book.weibo;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * QQ microblog API client (OAuth request token, access token, publishing), answering as the
 * service does without reaching it.
 */
public class QWeiboSyncApi {

    /** The messages published through any client, oldest first. */
    public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

    private static final Random RANDOM = new Random();

    public QWeiboSyncApi() {
    }

    /**
     * @return "oauth_token=..&oauth_token_secret=.." of a new request token, whose sign-in page
     *         returns to callbackUrl with the verifier
     */
    public String getRequestToken(String customKey, String customSecret, String callbackUrl) {
        return "oauth_token=" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36)
                + "&oauth_token_secret=" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    }

    /**
     * @return "oauth_token=..&oauth_token_secret=.." issued for the signed-in request token, ""
     *         without a verifier
     */
    public String getAccessToken(String customKey, String customSecret, String requestToken,
            String requestTokenSecret, String verifier) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException(); // as the SDK's request does on the UI thread
        }
        if (verifier == null || verifier.length() == 0) {
            return "";
        }
        return "oauth_token=at" + requestToken + verifier + "&oauth_token_secret=as" + requestTokenSecret + verifier;
    }

    /**
     * Publishes content (the picture at picPath is not kept).
     *
     * @return the service's JSON answer: "msg" "ok" and "errcode" "0", or a sign error without a token
     */
    public String publishMsg(String customKey, String customSecret, String token,
            String tokenSecret, String content, String picPath, QWeiboType.ResultType format) {
        if (token == null || token.length() == 0) {
            return "{\"ret\":\"3\",\"msg\":\"check sign error\",\"errcode\":\"0\"}";
        }
        POSTED.add(content);
        return "{\"ret\":\"0\",\"msg\":\"ok\",\"errcode\":\"0\",\"data\":{\"id\":\"" + POSTED.size() + "\"}}";
    }
}
