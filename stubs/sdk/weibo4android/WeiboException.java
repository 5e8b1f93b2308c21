// Stand-in for the weibo4android (Sina weibo) SDK: no network; see README.
package weibo4android;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
