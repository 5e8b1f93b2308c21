/*
 * Tests the feedback form against a StubServer that is started for each test. submit fills both
 * fields, clicks send and returns the latest toast. That is enough for checks refused on the
 * device, while posts to the server need a wait for their toast. A successful post closes the
 * screen, and the next open shows the email that was used.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    /**
     * The feedback form is posted to this path; server.posted(PATH) lists what was sent.
     */
    private static final String PATH = "/bbs/bbs_news/3g/feedback.do";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static FeedBackActivity open() {
        return Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    private static EditText mail(FeedBackActivity activity) {
        return activity.findViewById(R.id.feekback_mail);
    }

    private static String submit(FeedBackActivity activity, String message, String email) {
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(message);
        mail(activity).setText(email);
        activity.findViewById(R.id.feekback_submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void postsTheFeedbackClosesAndRemembersTheEmail() {
        FeedBackActivity activity = open();
        submit(activity, " 翻页有点慢 ", "reader@example.com");
        Screens.waitUntil(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());

        List<Map<String, String>> posted = server.posted(PATH);
        assertEquals(1, posted.size());
        assertEquals("readappfeedback", posted.get(0).get("boardid"));
        // The message is trimmed, then a tab and the contact email in brackets are appended to it.
        assertEquals("翻页有点慢\t（联系邮箱：reader@example.com）", posted.get(0).get("comment"));
        assertEquals("reader@example.com", posted.get(0).get("email"));
        // The title starts with a fixed prefix plus an app version.
        assertTrue(posted.get(0).get("title").startsWith("[android_1.0.0_"));

        // A fresh FeedBackActivity shows the email remembered from the successful post.
        assertEquals("reader@example.com", mail(open()).getText().toString());
    }

    @Test
    public void errorStatusShowsTheFailure() {
        // A JSON reply of another shape is taken as a failure, so the error toast is shown and the
        // screen stays open.
        server.setData("feedback.json", "{\"boards\": []}");
        FeedBackActivity activity = open();
        submit(activity, "翻页有点慢", "");
        Screens.waitUntil(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusesAnEmptyOrLongMessageAndAMalformedEmail() {
        FeedBackActivity activity = open();
        assertEquals("请输入反馈内容", submit(activity, "   ", ""));
        char[] longText = new char[501];
        Arrays.fill(longText, '慢');
        assertEquals("反馈内容不能超过500字", submit(activity, new String(longText), ""));
        assertEquals("邮箱格式不正确", submit(activity, "翻页有点慢", "邮箱 reader@example.com"));
        // The malformed email of the last submit is cleared from the field.
        assertEquals("", mail(activity).getText().toString());
        // None of the three refusals sent a request.
        assertTrue(server.posted(PATH).isEmpty());
        assertFalse(activity.isFinishing());
    }
}
