// Stand-in for the t4j microblog SDK: no network; see README.
package t4j;

public class TBlogException extends Exception {

    public TBlogException(String message) {
        super(message);
    }
}
