// Stand-in for the t4j microblog SDK: no network; sign-in hands back tokens, posting keeps the text; see README.
package t4j;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import t4j.http.AccessToken;
import t4j.http.RequestToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TBlog {

    /** The statuses posted through any TBlog, oldest first. */
    public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

    private static final Random RANDOM = new Random();

    private String token;

    public void setHttpProxy(String host, int port) {
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
    }

    /** Accepts the status from a signed-in client. */
    public void updateStatus(String status) throws TBlogException {
        if (token == null || token.length() == 0) {
            throw new TBlogException("401 Unauthorized: no access token");
        }
        POSTED.add(status);
    }

    /** A new request token, whose sign-in page returns to the oauth_callback appended to its URL. */
    public RequestToken getOAuthRequestToken() throws TBlogException {
        return new RequestToken(Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36),
                Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36));
    }

    /** The access token issued for a request token the user has signed in with. */
    public AccessToken getOAuthAccessToken(RequestToken requestToken) throws TBlogException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException(); // as the SDK's request does on the UI thread
        }
        if (requestToken == null) {
            throw new TBlogException("401 Unauthorized: no request token");
        }
        return new AccessToken("at" + requestToken.getToken(), "as" + requestToken.getTokenSecret());
    }
}
