/*
 * Drives book 1001's details screen against a StubServer that setUp starts fresh and tearDown
 * closes for each test. details() builds the screen and waits for its share button to show.
 * shareBox() taps that button and takes the newest AlertDialog, and menu() opens the options menu
 * with the menu key and taps an item by its text. The tests check the six share rows, the intents
 * that SMS, microblog and email start, and that microblog comments need an account bound first.
 * Binding is done through ShareAccountSettingTest.bind.
 */
package com.netease.book.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.activity.BookDetailsActivity;
import com.netease.book.activity.WeiboCommentActivity;
import com.netease.book.stub.StubServer;
import com.netease.book.weibo.EditWeiboActivity;
import com.netease.book.weibo.ShareAccountSettingTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sharing a book and reaching its microblog comments, from the book's details screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    /**
     * Expected share text for book 1001: SMS joins it to URL with a space, email joins them with
     * no space, and the microblog editor gets it alone.
     */
    private static final String SHARED = "我正在用悦读书架看《山居笔记》，林泉。";
    private static final String URL = "http://data.book.portal.example/book/home/1001/1.html";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, since details() loads the book from this server.
        server = StubServer.start();
        Screens.wifi();
    }

    @After
    public void tearDown() {
        // Closing here lets the next test's setUp start its own server.
        server.close();
    }

    /** The details of book 1001, loaded from the server. */
    static BookDetailsActivity details() {
        // bname is the name that the comment screen is later asked to query (see the last test).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity.class)
                .putExtra("bid", "1001").putExtra("bname", "山居笔记");
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
        // The tests take the share button's visibility as the sign that the details have loaded;
        // without this wait, the taps that follow could reach a hidden button.
        Screens.waitUntil(() -> details.findViewById(R.id.book_share).getVisibility() == View.VISIBLE);
        return details;
    }

    /** Taps share on the details and returns the dialog's rows. */
    private static AlertDialog shareBox(BookDetailsActivity details) {
        details.findViewById(R.id.book_share).performClick();
        // This is whatever AlertDialog was shown last, so it must be read right after the click to
        // get the box that click opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the details' menu with the menu key and taps the item with this title. */
    private static void menu(BookDetailsActivity details, String title) {
        details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ArrayList<View> found = new ArrayList<>();
        // found.get(0) throws if no view shows the title, which fails the test instead of tapping
        // nothing.
        details.getmMenu().getContentView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void shareBoxOffersSixTargetsAndSmsCarriesNameAndLink() {
        BookDetailsActivity details = details();
        AlertDialog box = shareBox(details);
        List<String> rows = new ArrayList<>();
        // Each row is built fresh with a null convertView, and Screens.texts gathers its texts in
        // order.
        for (int i = 0; i < box.getListView().getAdapter().getCount(); i++) {
            rows.addAll(Screens.texts(box.getListView().getAdapter().getView(i, null, box.getListView())));
        }
        assertEquals(List.of("分享到网易微博", "分享到新浪微博", "分享到腾讯微博", "分享到人人网", "短信分享", "邮件分享"), rows);

        // Position 4 is the fifth row, the SMS one.
        shadowOf(box).clickOnItem(4);
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(SHARED + " " + URL, sms.getStringExtra("sms_body"));

        // A new box is opened for this tap; row 1 reaches the editor with sharetype 1, so the row
        // position is passed on as the type.
        shadowOf(shareBox(details)).clickOnItem(1);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(EditWeiboActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("sharetype", -1));
        assertEquals(SHARED, edit.getStringExtra(Constant.SHARE_NAME_KEY));
    }

    @Test
    public void emailGoesThroughTheChooserOrSaysNoMailAppIsSetUp() {
        BookDetailsActivity details = details();
        shadowOf(shareBox(details)).clickOnItem(5);
        // No app handles mail yet, so nothing starts and only the no-mail toast shows.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals("未配置邮件客户端", ShadowToast.getTextOfLatestToast());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Registering a handler for ACTION_SEND with message/rfc822 makes the same row start a
        // chooser instead of the toast.
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        shadowOf(shareBox(details)).clickOnItem(5);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals(SHARED + URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void microblogCommentsGoToBindingFirstAndThenOpenForTheBook() {
        BookDetailsActivity details = details();
        // With no account bound, this tap shows the bind-first toast and starts sign-in for a
        // result, which bind() then consumes.
        menu(details, "微博评论");
        assertEquals("请先绑定微博帐号", ShadowToast.getTextOfLatestToast());
        ShareAccountSettingTest.bind(details);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        // The second tap, after binding, opens the comments with the book name as the query.
        menu(details, "微博评论");
        Intent comments = shadowOf(details).getNextStartedActivity();
        assertEquals(WeiboCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("山居笔记", comments.getStringExtra(Constant.WEIBO_COMMENT_KEY_QUERY));
    }
}
