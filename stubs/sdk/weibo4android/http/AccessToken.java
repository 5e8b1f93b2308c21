// Stand-in for the weibo4android (Sina weibo) SDK: no network; see README. No instance is ever made.
package weibo4android.http;

public abstract class AccessToken {

    public abstract String getToken();

    public abstract String getTokenSecret();
}
