/*
 * Opens EditWeiboActivity with the extras that a share row supplies, picking the microblog by
 * sharetype. It checks the bind-first flow on an unbound account, the prefilled text and its
 * 140-character counter, sending, and the refusal of blank or overlong text. signIn() binds an
 * account before the screen opens, and send() taps send and waits for the success toast. What was
 * published is read from the static POSTED lists of QWeiboSyncApi and Renren.
 */
package com.netease.book.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.util.Constant;
import com.meltavex.api.connect.android.Renren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Posting a shared book to a microblog: the account, the text and its count, sending, binding first. */
@RunWith(RobolectricTestRunner.class)
public class EditWeiboActivityTest {

    private static final String NAME = "我正在用悦读书架看《山居笔记》，林泉。";
    private static final String URL = "http://data.book.portal.example/book/home/1001/1.html";

    /** As ShareUtils.share starts it for the row of the given microblog. */
    private static EditWeiboActivity open(int type) {
        // sharetype picks the microblog; these tests use 2 and 3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditWeiboActivity.class)
                .putExtra(Constant.SHARE_NAME_KEY, NAME).putExtra(Constant.SHARE_DOWNLOAD_URL_KEY, URL)
                .putExtra("sharetype", type);
        return Robolectric.buildActivity(EditWeiboActivity.class, intent).setup().get();
    }

    /** Binds the account of this type through the sign-in, as the account screens start it. */
    private static void signIn(int type) {
        // Runs WeiboLogin directly, with no caller waiting on its result, so the account is
        // already bound when open() builds the editor.
        ShareAccountSettingTest.signIn(new Intent(RuntimeEnvironment.getApplication(), WeiboLogin.class)
                .putExtra("weibo_type", type));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void send(EditWeiboActivity edit) {
        edit.findViewById(R.id.edit_weibo_button).performClick();
        // The success toast can come after the click returns, so the test polls for it; the screen
        // must then be finishing.
        Screens.waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(edit.isFinishing());
    }

    /**
     * POSTED lists are static and are not cleared here, so only the newest entry belongs to the
     * current test.
     */
    private static <T> T last(List<T> posted) {
        return posted.get(posted.size() - 1);
    }

    @Test
    public void anAccountNotYetBoundIsBoundFirstAndThenTheTextIsPosted() {
        // Type 2 opens unbound: the label and a toast say so, and a sign-in is started for a
        // result that bind() then runs.
        EditWeiboActivity edit = open(2);
        assertEquals("未绑定：腾讯微博", text(edit, R.id.edit_weibo_account_info));
        assertEquals("请先绑定微博帐号", ShadowToast.getTextOfLatestToast());
        ShareAccountSettingTest.bind(edit);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已绑定：腾讯微博", text(edit, R.id.edit_weibo_account_info));

        // Prefilled text is NAME + space + URL, 19 + 1 + 53 = 73 characters, so the counter reads
        // 140 − 73 = 67.
        String shared = NAME + " " + URL;
        assertEquals(shared, text(edit, R.id.edit_weibo_edittext));
        assertEquals("还可以输入", text(edit, R.id.edit_weibo_leave_size1));
        assertEquals(String.valueOf(140 - shared.length()), text(edit, R.id.edit_weibo_leave_size2));
        send(edit);
        assertEquals(shared, last(QWeiboSyncApi.POSTED));
    }

    @Test
    public void theFourthSharesTheLinkWithTheTextAsItsComment() {
        // Binding first means the editor opens already bound, with no sign-in started.
        signIn(3);
        EditWeiboActivity edit = open(3);
        assertEquals("已绑定：人人网", text(edit, R.id.edit_weibo_account_info));
        ((EditText) edit.findViewById(R.id.edit_weibo_edittext)).setText("好书推荐");
        send(edit);
        Bundle share = last(Renren.POSTED);
        assertEquals("share.share", share.getString("method"));
        assertEquals(URL, share.getString("url"));
        assertEquals("好书推荐", share.getString("comment"));
    }

    @Test
    public void emptyOrOverlongTextIsRefused() {
        signIn(2);
        EditWeiboActivity edit = open(2);
        EditText box = edit.findViewById(R.id.edit_weibo_edittext);
        // Two spaces count as empty text, so sending is refused with a toast.
        box.setText("  ");
        edit.findViewById(R.id.edit_weibo_button).performClick();
        assertEquals("分享内容不能为空", ShadowToast.getTextOfLatestToast());

        // 150 characters is 150 − 140 = 10 over, so the label switches to the over-limit word and
        // the count shows 10.
        box.setText(new String(new char[150]).replace('\0', '书'));
        assertEquals("已超出", text(edit, R.id.edit_weibo_leave_size1));
        assertEquals("10", text(edit, R.id.edit_weibo_leave_size2));
        edit.findViewById(R.id.edit_weibo_button).performClick();
        assertEquals("字数超出限制，请删减后再分享", ShadowToast.getTextOfLatestToast());
        // No dialog was shown, so the refusal comes before anything that would open one.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
