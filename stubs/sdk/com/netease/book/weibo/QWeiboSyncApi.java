// Stand-in for the QQ microblog SDK's sync client (QWeiboSyncApi): no network; see README.
package com.netease.book.weibo;

/**
 * QQ microblog API client (OAuth request token, access token, publishing).
 *
 * The QQ microblog is an outside service that this build cannot reach, so this client does no
 * network work: the token calls answer "" (WeiboLogin reads that as a failed login) and
 * publishMsg answers a failed post in the service's JSON form, with an errcode other than "0"
 * (ShareToWBTask reads that as SHARE_FAIL).
 */
public class QWeiboSyncApi {

    private static final String NO_SERVICE = "no QQ microblog service in this build";

    public QWeiboSyncApi() {
    }

    /**
     * @return "oauth_token=..&oauth_token_secret=.." from the service, "" on failure
     */
    public String getRequestToken(String customKey, String customSecret, String callbackUrl) {
        return "";
    }

    /**
     * @return "oauth_token=..&oauth_token_secret=..&name=.." from the service, "" on failure
     */
    public String getAccessToken(String customKey, String customSecret, String requestToken,
            String requestTokenSecret, String verifier) {
        return "";
    }

    /**
     * Posts content, with the picture at picPath when it is not empty.
     *
     * @return the service's answer in the given format: "msg" and "errcode" ("0" ok)
     */
    public String publishMsg(String customKey, String customSecret, String token,
            String tokenSecret, String content, String picPath, QWeiboType.ResultType format) {
        return "{\"ret\":\"-1\",\"msg\":\"" + NO_SERVICE + "\",\"errcode\":\"-1\"}";
    }
}
