/*
 * Calls HttpUtils against StubServer: a JSON GET, a string GET decoded as GBK, and a form POST
 * whose fields the server records. It also checks that a missing page and a refused connection
 * each give null rather than a value. The second test starts no server, so every request in it
 * fails.
 */
package com.netease.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.netease.book.stub.StubServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getsJsonAndTextAndPostsForms() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (StubServer server = StubServer.start()) {
            JSONObject book = HttpUtils.getHttpJSONObjectResult("http://catalog.example/book/detail/1001.html", null, "GET", context);
            assertEquals("山居笔记", book.getString("shortname"));

            HttpClient client = HttpUtils.getAndroidHttpClient(context);
            // Supplies notice.json's content, which the notice URL then returns, as the assertion
            // on its title shows.
            server.setData("notice.json", "{\"title\":\"公告\"}");
            String notice = HttpUtils.getHttpStringResult(client,
                    "http://m.example/special/book/notice_android.html", null, null, "GET", "GBK");
            assertEquals("公告", new JSONObject(notice).getString("title"));

            List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("comment", "好书"));
            HttpUtils.doHttpExecute(client, "http://m.bookapp.example/bbs/bbs_news/3g/feedback.do", form, null, "POST", "UTF-8");
            // posted() returns the forms received at this path, oldest first, as maps of field to
            // value.
            assertEquals("好书", server.posted("/bbs/bbs_news/3g/feedback.do").get(0).get("comment"));

            // a missing page is a failure, not an empty answer
            assertNull(HttpUtils.getHttpJSONObjectResult("http://catalog.example/book/detail/none.html", null, "GET", context));
        }
    }

    @Test
    public void refusedConnectionGivesNull() {
        // No server is running, so both the JSON-object and JSON-array calls fail to connect and
        // return null.
        assertNull(HttpUtils.getHttpJSONObjectResult("http://catalog.example/book/detail/1001.html", null, "GET", context));
        assertNull(HttpUtils.getHttpJSONArrayResult("http://sync.example/book/user/books/x/0-135.html", null, "GET", context));
    }
}
