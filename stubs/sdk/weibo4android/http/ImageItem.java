// Stand-in for the weibo4android (Sina weibo) SDK: no network; see README.
package weibo4android.http;

public class ImageItem {

    public ImageItem(String name, byte[] content) {
    }
}
