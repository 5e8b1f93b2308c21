// Stand-in for the t4j microblog SDK: no network; see README. No instance is ever made.
package t4j.http;

public abstract class RequestToken {

    public abstract String getAuthenticationURL();
}
