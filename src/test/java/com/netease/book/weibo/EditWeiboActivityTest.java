package com.netease.book.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a shared book to a microblog: the account, the text and its count, sending, binding first. */
@RunWith(RobolectricTestRunner.class)
public class EditWeiboActivityTest {

    private static final String URL = "http://data.book.portal.example/book/home/1001/1.html";

    /** As ShareUtils.share starts it for the row of the given microblog. */
    private static EditWeiboActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditWeiboActivity.class)
                .putExtra(Constant.SHARE_NAME_KEY, "我正在用云阅读看《山居笔记》，林泉。")
                .putExtra(Constant.SHARE_DOWNLOAD_URL_KEY, URL).putExtra("sharetype", type);
        return Robolectric.buildActivity(EditWeiboActivity.class, intent).setup().get();
    }

    private static void bindQQ() {
        // Tokens stored as WeiboLogin stores them after the outside sign-in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WeiboLogin.QQ_OAUTH_NAME, "reader").putString(WeiboLogin.QQ_OAUTH_TOKEN, "tok")
                .putString(WeiboLogin.QQ_OAUTH_TOKEN_SECRET, "sec").commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountAndTheTextAndSendsThroughTheTask() {
        bindQQ();
        EditWeiboActivity edit = open(2);
        String shared = "我正在用云阅读看《山居笔记》，林泉。 " + URL;
        assertEquals("已绑定：腾讯微博 reader", text(edit, R.id.edit_weibo_account_info));
        assertEquals(shared, text(edit, R.id.edit_weibo_edittext));
        assertEquals("还可以输入", text(edit, R.id.edit_weibo_leave_size1));
        assertEquals(String.valueOf(140 - shared.length()), text(edit, R.id.edit_weibo_leave_size2));

        // The microblog service is outside: it answers a failed post here.
        edit.findViewById(R.id.edit_weibo_button).performClick();
        Screens.waitUntil(() -> "分享失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void anAccountNotYetBoundGoesToBindingFirst() {
        EditWeiboActivity edit = open(1);
        assertEquals("未绑定：新浪微博", text(edit, R.id.edit_weibo_account_info));
        assertEquals("请先绑定微博帐号", ShadowToast.getTextOfLatestToast());
        Intent bind = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(WeiboLogin.class.getName(), bind.getComponent().getClassName());
        assertEquals(1, bind.getIntExtra("weibo_type", -1));
        shadowOf(edit).receiveResult(bind, Activity.RESULT_CANCELED, null);
        assertEquals("绑定失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrOverlongTextIsRefused() {
        bindQQ();
        EditWeiboActivity edit = open(2);
        EditText box = edit.findViewById(R.id.edit_weibo_edittext);
        box.setText("  ");
        edit.findViewById(R.id.edit_weibo_button).performClick();
        assertEquals("分享内容不能为空", ShadowToast.getTextOfLatestToast());

        box.setText(new String(new char[150]).replace('\0', '书'));
        assertEquals("已超出", text(edit, R.id.edit_weibo_leave_size1));
        assertEquals("10", text(edit, R.id.edit_weibo_leave_size2));
        edit.findViewById(R.id.edit_weibo_button).performClick();
        assertEquals("字数超出限制，请删减后再分享", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
