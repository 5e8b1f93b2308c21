/*
 * Drives book 1001's details screen and its comments screen under Robolectric against a StubServer
 * that is started before each test and closed after it. The comments screen is always reached the
 * way a user reaches it. The details load their comment count, and a tap on the comment area
 * yields the intent that builds CommentsActivity. List rows, floors and toasts arrive
 * asynchronously, so the tests wait on views with Screens.waitUntil. Sent posts are checked
 * through the server's record of the forms submitted to the insert path.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.stub.StubServer;
import com.netease.book.view.FloorsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp") // a thread with ten floors is a tall row
public class CommentsActivityTest {

    /**
     * server.posted(POST) returns the forms sent to this path in the order they were sent, so
     * index 1 is the second post a test made.
     */
    private static final String POST = "/api/jsonp/post/insert";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Book 1001's details, as the store opens them. */
    private BookDetailsActivity details() {
        Intent intent = new Intent().putExtra("bid", "1001").putExtra("bname", "山居笔记").putExtra("author", "林泉");
        return Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
    }

    /** What the comment area of book 1001's details opens. */
    private Intent commentsIntent() {
        BookDetailsActivity details = details();
        TextView count = details.findViewById(R.id.title_posts);
        // The tap waits for a bracketed count such as 评论(15), which shows the details have loaded.
        // The intent's extras are checked in detailsShowTheCommentCountAndOpenTheComments.
        Screens.waitUntil(() -> count.getText().toString().contains("("));
        details.findViewById(R.id.weibo_first_layout).performClick();
        // Robolectric records the intent the click started instead of launching it; comments() and
        // failedListShowsRetry build CommentsActivity from that intent.
        return shadowOf(details).getNextStartedActivity();
    }

    private CommentsActivity comments() {
        return Robolectric.buildActivity(CommentsActivity.class, commentsIntent()).setup().get();
    }

    private static ListView list(CommentsActivity activity) {
        return activity.findViewById(R.id.list_commnet_content);
    }

    private static void waitForList(CommentsActivity activity) {
        // One child is not enough, because the adapter holds one row beyond the threads, as the
        // getCount() - 1 checks below show.
        Screens.waitUntil(() -> list(activity).getVisibility() == View.VISIBLE && list(activity).getChildCount() > 1);
    }

    private static FloorsView floors(View row) {
        return row.findViewById(R.id.sub_floors);
    }

    private static void post(CommentsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_reply_edittext)).setText(text);
        activity.findViewById(R.id.btn_post_comment_button).performClick();
    }

    private static void waitForToast(String text) {
        // Only the most recent toast is compared, so the wait passes once that text is the latest
        // one shown.
        Screens.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailsShowTheCommentCountAndOpenTheComments() {
        BookDetailsActivity details = details();
        TextView count = details.findViewById(R.id.title_posts);
        // The stub data has 15 threads, the same 15 the comments list reaches after "more".
        Screens.waitUntil(() -> "评论(15)".equals(count.getText().toString()));
        TextView tips = details.findViewById(R.id.comments_tips);
        Screens.waitUntil(() -> "15人正在参与跟贴盖楼".equals(tips.getText().toString()));

        details.findViewById(R.id.weibo_first_layout).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
        // Book id 1001 arrives on the comments screen as comments_id t1001, together with a fixed
        // board id and the book name from the details intent.
        assertEquals("t1001", next.getStringExtra("comments_id"));
        assertEquals("bookreader_bbs", next.getStringExtra("board_id"));
        assertEquals("山居笔记", next.getStringExtra("book_name"));
    }

    @Test
    public void readsLatestAndHotThreadsExpandsFloorsAndLoadsMore() {
        CommentsActivity activity = comments();
        waitForList(activity);
        assertEquals("《山居笔记》评论", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // The newest post heads the latest list: its 11 earlier floors show as 1, 2, (hidden), 10, 11.
        View row = list(activity).getChildAt(0);
        List<String> texts = Screens.texts(row);
        // The first two texts of the row are the last floor's user and time; its own content comes
        // last.
        assertEquals(Arrays.asList("十一楼", "03-02 10:11"), texts.subList(0, 2));
        assertEquals("楼终于盖好了。", texts.get(texts.size() - 1));
        assertTrue(texts.containsAll(Arrays.asList("大家最喜欢哪一章？", "入山。", "点击展开隐藏楼层", "继续盖。", "快到顶了。")));
        assertTrue(!texts.contains("听雨。"));
        // Five children trace as floors 1 and 2, one placeholder for floors 3 to 9, then floors 10
        // and 11.
        assertEquals(5, floors(row).getChildCount());

        // Child 2 is that placeholder; tapping it expands the row to all 11 earlier floors,
        // including the hidden floor 听雨。.
        floors(row).getChildAt(2).findViewById(R.id.hide_floor_content).performClick();
        Screens.waitUntil(() -> floors(list(activity).getChildAt(0)).getChildCount() == 11);
        assertTrue(Screens.texts(list(activity).getChildAt(0)).contains("听雨。"));

        // Ten latest threads, then the last five on "more".
        Button more = activity.findViewById(R.id.list_more_btn);
        // Ten threads load first; the extra adapter row is subtracted.
        assertEquals(10, list(activity).getAdapter().getCount() - 1);
        more.performClick();
        // This toast means the second page returned the remaining five threads and nothing more.
        waitForToast(activity.getString(R.string.str_no_more_comment));
        assertEquals(15, list(activity).getAdapter().getCount() - 1);
        assertEquals(View.GONE, more.getVisibility());

        // Hot: the threads with the most floors first.
        Button switcher = activity.findViewById(R.id.mode_switcher);
        assertEquals("热门跟贴", switcher.getText().toString());
        // The switcher's label names the mode it switches to, so it reads 最新跟贴 while the hot list
        // is shown.
        switcher.performClick();
        assertEquals("最新跟贴", switcher.getText().toString());
        // The hot list holds 5 threads, with the thread that has the most floors first.
        assertEquals(5, list(activity).getAdapter().getCount() - 1);
        Screens.waitUntil(() -> "十楼".equals(((TextView) list(activity).getChildAt(1)
                .findViewById(R.id.last_floor_username)).getText().toString()));
    }

    @Test
    public void failedListShowsRetry() {
        Intent intent = commentsIntent();
        // The comments data is replaced with unparseable text, so the first load fails and the
        // list stays hidden.
        server.setData("comments.json", "not json");
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        View failed = activity.findViewById(R.id.comments_failed_layout);
        Screens.waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(activity).getVisibility());

        // With null the server no longer uses the override, so the retry receives a list it can
        // parse.
        server.setData("comments.json", null);
        activity.findViewById(R.id.retry_button).performClick();
        waitForList(activity);
        assertEquals(View.GONE, failed.getVisibility());
    }

    @Test
    public void postsACommentAndAReplyThatShowInTheLatestList() {
        CommentsActivity activity = comments();
        waitForList(activity);

        // The surrounding spaces are trimmed, and the new thread heads the latest list as "好书！"
        // under the user 悦读书架.
        post(activity, "  好书！ ");
        waitForToast("发表成功");
        Screens.waitUntil(() -> "好书！".equals(((TextView) list(activity).getChildAt(0)
                .findViewById(R.id.last_floor_content)).getText().toString()));
        assertEquals("悦读书架", ((TextView) list(activity).getChildAt(0)
                .findViewById(R.id.last_floor_username)).getText().toString());
        // A new comment starts a thread with no earlier floors.
        assertEquals(0, floors(list(activity).getChildAt(0)).getChildCount());

        // A tap on a thread makes the next post a reply to it, carrying the quoted thread.
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 1);
        EditText edit = activity.findViewById(R.id.edit_reply_edittext);
        assertEquals("回复 十一楼", edit.getHint().toString());
        post(activity, "同意楼上");
        Screens.waitUntil(() -> "同意楼上".equals(((TextView) list(activity).getChildAt(0)
                .findViewById(R.id.last_floor_content)).getText().toString()));
        // The reply carries the quoted thread's floors, so that thread's last text 楼终于盖好了。 appears
        // in the new row.
        assertTrue(Screens.texts(list(activity).getChildAt(0)).contains("楼终于盖好了。"));
        List<Map<String, String>> posted = server.posted(POST);
        // The second recorded form is the reply, and its quote field carries 15 for the tapped
        // thread.
        assertEquals("15", posted.get(1).get("quote"));
        // After a successful reply both the hint and the text are cleared, so the next post is a
        // plain comment again.
        assertEquals(null, edit.getHint());
        assertEquals("", edit.getText().toString());
        // Two posts raise the count from 15 to 17, as a fresh details screen reads it.
        assertEquals("评论(17) 17人正在参与跟贴盖楼", countAfterReopening());
    }

    private String countAfterReopening() {
        BookDetailsActivity details = details();
        TextView count = details.findViewById(R.id.title_posts);
        TextView tips = details.findViewById(R.id.comments_tips);
        // Both views fill separately, so the wait covers the bracketed count and a non-empty tips
        // line.
        Screens.waitUntil(() -> count.getText().toString().contains("(") && tips.getText().length() > 0);
        return count.getText() + " " + tips.getText();
    }

    @Test
    public void refusedPostShowsTheServersMessage() {
        CommentsActivity activity = comments();
        waitForList(activity);
        // 1001 characters is one more than the 1000 the server's message allows. The server's
        // refusal text is shown as a toast and the text stays in the box.
        char[] text = new char[1001];
        Arrays.fill(text, '长');
        post(activity, new String(text));
        waitForToast("跟贴内容不能超过1000字");
        assertEquals(1001, ((EditText) activity.findViewById(R.id.edit_reply_edittext)).getText().length());
    }

    @Test
    public void emptyTextIsNotSent() {
        CommentsActivity activity = comments();
        waitForList(activity);
        post(activity, "   ");
        // The toast is read straight after the click with no wait, because empty text is refused
        // before any request, so the server records nothing.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.posted(POST).isEmpty());
    }
}
