/*
 * Tests the microblog comment screen against a stub server on a wifi connection. bind signs in an
 * account of type 0 through WeiboLogin, and open starts the activity with the search query as an
 * extra. Then the tests check the first page of statuses, the next page and how "more" ends, and
 * posting with its character countdown. They also check that blank text shows a failure and closes
 * the progress dialog. Without a bound account, the screen sends the user to the account settings.
 * rows counts only the statuses, and it gives zero while the list has no adapter, so waits can
 * poll before loading ends.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.stub.StubServer;
import com.netease.book.util.Constant;
import com.netease.book.view.LoadingListView;
import com.netease.book.weibo.ShareAccountSetting;
import com.netease.book.weibo.ShareAccountSettingTest;
import com.netease.book.weibo.WeiboLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import t4j.TBlog;

/** Microblog comments on a book: the statuses found for its name, more of them, and posting one. */
@RunWith(RobolectricTestRunner.class)
public class WeiboCommentActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Screens.wifi();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Binds the t4j microblog through its sign-in. */
    private static void bind() {
        // Signing in through WeiboLogin with weibo_type 0 binds the account that the comment
        // screen needs. The one test that skips this gets sent to the account settings.
        ShareAccountSettingTest.signIn(new Intent(RuntimeEnvironment.getApplication(), WeiboLogin.class)
                .putExtra("weibo_type", 0));
    }

    private static WeiboCommentActivity open(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboCommentActivity.class)
                .putExtra(Constant.WEIBO_COMMENT_KEY_QUERY, query);
        return Robolectric.buildActivity(WeiboCommentActivity.class, intent).setup().get();
    }

    private static int rows(ListView list) {
        // Footer views are subtracted, so a count of 20 means 20 statuses, not statuses plus the
        // "more" row.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void listsTheStatusesFoundForTheBookAndLoadsTheNextPage() {
        bind();
        WeiboCommentActivity comments = open("山居笔记");
        LoadingListView weibo = comments.findViewById(R.id.weibo_list);
        ListView list = weibo.getListView();
        Screens.waitUntil(() -> rows(list) == 20);
        // Building row 0 through the adapter checks the bound view: the author, the status text
        // and its source.
        assertTrue(Screens.texts(list.getAdapter().getView(0, null, list))
                .containsAll(java.util.List.of("书虫小林", "刚读完《山居笔记》第一章，入山那段写得真静。", "来自网页")));

        weibo.getLoadingMoreButton().performClick();
        // The second page holds two statuses, so the list goes from 20 to 22 rows, and the last
        // one is at index 21.
        Screens.waitUntil(() -> rows(list) == 22);
        assertEquals("第二遍读《山居笔记》，发现很多细节。（重读）",
                ((TextView) list.getAdapter().getView(21, null, list).findViewById(R.id.text)).getText().toString());
        // The short page was the last: "more" hides, so that page cannot be asked for and inserted again.
        Screens.waitUntil(() -> weibo.getLoadingMoreButton().getVisibility() == View.GONE);
        assertEquals(22, rows(list));
    }

    @Test
    public void postingCountsDownFrom163AndPostsTheText() {
        bind();
        WeiboCommentActivity comments = open("海边的灯塔");
        EditText text = comments.findViewById(R.id.comments);
        TextView left = comments.findViewById(R.id.last_text_number);
        // The counter starts at 163 and drops by one per character: the two characters of "好书"
        // leave 161.
        assertEquals("163", left.getText().toString());
        text.setText("好书");
        assertEquals("161", left.getText().toString());

        comments.findViewById(R.id.submit).performClick();
        Screens.waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // TBlog.POSTED collects the texts sent, so the last entry must be the text just submitted.
        assertEquals("好书", TBlog.POSTED.get(TBlog.POSTED.size() - 1));
    }

    @Test
    public void emptyTextIsNotSentAndClosesTheProgress() {
        bind();
        WeiboCommentActivity comments = open("海边的灯塔");
        ((EditText) comments.findViewById(R.id.comments)).setText("   ");
        comments.findViewById(R.id.submit).performClick();
        Screens.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("发送失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutBoundAccountItSendsTheUserToTheAccounts() {
        // No bind is done here, so opening the screen sends the user to ShareAccountSetting with a
        // toast asking to bind an account first.
        WeiboCommentActivity comments = open("山居笔记");
        Screens.waitUntil(() -> shadowOf(comments).peekNextStartedActivity() != null);
        assertEquals(ShareAccountSetting.class.getName(),
                shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先绑定微博帐号", ShadowToast.getTextOfLatestToast());
    }
}
