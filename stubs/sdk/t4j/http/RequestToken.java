// Stand-in for the t4j microblog SDK: no network; see README.
package t4j.http;

public class RequestToken {

    private final String token;
    private final String tokenSecret;

    public RequestToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    /** The service's sign-in page for this token; the app appends its oauth_callback. */
    public String getAuthenticationURL() {
        return "http://api.t.portal.example/oauth/authenticate?oauth_token=" + token;
    }
}
