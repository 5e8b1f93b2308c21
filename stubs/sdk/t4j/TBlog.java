// Stand-in for the t4j microblog SDK: no network; see README.
package t4j;

import t4j.http.AccessToken;
import t4j.http.RequestToken;

public class TBlog {

    private static final String NO_SERVICE = "no t4j microblog service in this build";

    public void setHttpProxy(String host, int port) {
    }

    public void setToken(String token, String tokenSecret) {
    }

    public void updateStatus(String status) throws TBlogException {
        throw new TBlogException(NO_SERVICE);
    }

    public RequestToken getOAuthRequestToken() throws TBlogException {
        throw new TBlogException(NO_SERVICE);
    }

    public AccessToken getOAuthAccessToken(RequestToken requestToken) throws TBlogException {
        throw new TBlogException(NO_SERVICE);
    }
}
