package com.netease.book.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.activity.PersonalCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Binding and unbinding the share accounts, on the account screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareAccountSettingTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Tokens stored as WeiboLogin stores them after the outside sign-in. */
    private static void storeSina() {
        prefs().edit().putString(WeiboLogin.SINA_OAUTH_TOKEN, "tok").putString(WeiboLogin.SINA_OAUTH_TOKEN_SECRET, "sec")
                .commit();
    }

    private static Button row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.share_account_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position).findViewById(R.id.bind_button);
    }

    private static List<String> buttons(Activity screen) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            out.add(row(screen, i).getText().toString());
        }
        return out;
    }

    @Test
    public void rowsFollowTheStoredTokensAndUnbindClearsThem() {
        storeSina();
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        assertEquals(List.of("绑定", "解除绑定", "绑定", "绑定"), buttons(center));
        Button sina = row(center, 1);
        sina.performClick();
        assertEquals("绑定", sina.getText().toString());
        assertEquals("", prefs().getString(WeiboLogin.SINA_OAUTH_TOKEN, null));
        assertEquals("", prefs().getString(WeiboLogin.SINA_OAUTH_TOKEN_SECRET, null));
    }

    @Test
    public void bindingFromTheAccountScreenRunsTheSignInAndShowsItsResult() {
        ShareAccountSetting setting = Robolectric.buildActivity(ShareAccountSetting.class).setup().get();
        row(setting, 1).performClick();
        Intent login = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(WeiboLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("weibo_type", -1));

        // The sign-in service is outside and cannot be reached: the flow says so and ends.
        WeiboLogin signIn = Robolectric.buildActivity(WeiboLogin.class, login).setup().get();
        Screens.waitUntil(signIn::isFinishing);
        assertEquals("页面加载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        shadowOf(setting).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("绑定失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        row(setting, 1).performClick();
        login = shadowOf(setting).getNextStartedActivityForResult().intent;
        storeSina();
        shadowOf(setting).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("weibo_type", 1));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("绑定", "解除绑定", "绑定", "绑定"), buttons(setting));
    }
}
