/*
 * Tests binding and unbinding on the two account screens, each of which lists four bind buttons.
 * UiThreadWebView makes WebView.loadUrl throw off the main thread. signIn() plays the service's
 * sign-in page by handing WeiboLogin's WebViewClient the callback URL that page would go to.
 * bind() joins this to a caller that started WeiboLogin for a result and passes the result back.
 * Both helpers are public because the share and editor tests use them as well.
 */
package com.netease.book.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Binding and unbinding the share accounts, on the account screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareAccountSettingTest.UiThreadWebView.class)
public class ShareAccountSettingTest {

    /** The WebView as current apps have it: a page load off the UI thread throws. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // A background thread's looper is either absent or not the main one, so any off-main
            // load fails here.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
            // Passing the call on lets getLastLoadedUrl record the URL for signIn() to read.
            super.loadUrl(url);
        }
    }

    /**
     * Runs the sign-in of WeiboLogin as a user does. The WebView loads no page here, so the
     * service's sign-in page is played: it returns to the app's callback with the request token
     * and a verifier (Renren: to redirect_uri with the token in the fragment), and that URL is handed
     * to WeiboLogin's WebViewClient as the real WebView hands it.
     */
    public static WeiboLogin signIn(Intent login) {
        WeiboLogin signIn = Robolectric.buildActivity(WeiboLogin.class, login).setup().get();
        WebView web = signIn.findViewById(R.id.weibo_webview);
        // The sign-in page URL may only be loaded after the request token comes back, so signIn()
        // polls until one is recorded.
        Screens.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Type 3 receives its token in the fragment of redirect_uri through onPageStarted; the
        // other types go through shouldOverrideUrlLoading with a token and verifier in the query.
        if (login.getIntExtra("weibo_type", -1) == 3) {
            client.onPageStarted(web, page.getQueryParameter("redirect_uri") + "#access_token=rr5731", null);
        } else {
            String back = page.getQueryParameter("oauth_callback");
            // If the page URL has no oauth_callback, WeiboLogin.callbackUrl is used; oauth_token
            // repeats the page's request token so that the access-token step matches it.
            client.shouldOverrideUrlLoading(web, (back == null ? WeiboLogin.callbackUrl : back)
                    + "?oauth_token=" + page.getQueryParameter("oauth_token") + "&oauth_verifier=5731");
        }
        // Finishing shows the sign-in ran to its end.
        assertTrue(signIn.isFinishing());
        return signIn;
    }

    /** Runs the sign-in the caller started and hands it the result. */
    public static void bind(Activity caller) {
        // The caller must already have started WeiboLogin for a result; if it has not, this is
        // null and the line throws.
        Intent login = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(WeiboLogin.class.getName(), login.getComponent().getClassName());
        WeiboLogin signIn = signIn(login);
        // Delivers the result to the caller's onActivityResult as a real return from WeiboLogin
        // would.
        shadowOf(caller).receiveResult(login, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Button row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.share_account_list);
        // Measuring and laying out at 480×800 makes the ListView create its rows; without it,
        // getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position).findViewById(R.id.bind_button);
    }

    private static List<String> buttons(Activity screen) {
        List<String> out = new ArrayList<>();
        // The screens list exactly four accounts, in the order the tests' expected lists use.
        for (int i = 0; i < 4; i++) {
            out.add(row(screen, i).getText().toString());
        }
        return out;
    }

    @Test
    public void bindingOnThePersonalCenterStoresTheTokensAndUnbindClearsThem() {
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        assertEquals(List.of("绑定", "绑定", "绑定", "绑定"), buttons(center));
        row(center, 0).performClick();
        bind(center);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("解除绑定", "绑定", "绑定", "绑定"), buttons(center));

        // A second tap unbinds the account, and the tokens are then stored as empty strings rather
        // than removed, since the null default would show removal.
        row(center, 0).performClick();
        assertEquals("绑定", row(center, 0).getText().toString());
        assertEquals("", prefs().getString(WeiboLogin.NETEASE_OAUTH_TOKEN, null));
        assertEquals("", prefs().getString(WeiboLogin.NETEASE_OAUTH_TOKEN_SECRET, null));
    }

    @Test
    public void bindingFromTheAccountScreenRunsTheSignInAndShowsItsResult() {
        ShareAccountSetting setting = Robolectric.buildActivity(ShareAccountSetting.class).setup().get();
        // Row 1 on this screen binds the second account, and only that row's button changes.
        row(setting, 1).performClick();
        bind(setting);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("绑定", "解除绑定", "绑定", "绑定"), buttons(setting));
    }
}
