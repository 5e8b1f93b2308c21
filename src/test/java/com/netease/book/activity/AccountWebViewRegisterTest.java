/*
 * Walks the register flow from the login screen's register button into the web register screen,
 * and from there to a new login screen. The test calls the WebViewClient's callbacks directly, so
 * no page is fetched. Only the URL of a finished page decides whether the screen hands a name to a
 * new login screen and closes itself, or just hides its loading bar.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.netease.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The register page is the sign-in portal's: only the WebView and the URLs it finishes on are the app's. */
@RunWith(RobolectricTestRunner.class)
public class AccountWebViewRegisterTest {

    private static final String PORTAL = "http://reg.provider.example/reg/reg_mob2.jsp?product=newsclient";

    @Test
    public void aFinishedPageWithTheNameOpensLoginWithIt() {
        // The first login screen is paused and stopped rather than destroyed, so it can be
        // restarted at the end to check that its own field kept what was typed.
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        EditText typed = first.get().findViewById(R.id.login_username);
        typed.setText("newbie");
        first.get().findViewById(R.id.register).performClick();
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(AccountWebViewRegister.class.getName(), next.getComponent().getClassName());
        first.pause().stop();

        // Only create() has run when the URL is checked, which shows the page is requested during
        // creation, before start or resume.
        ActivityController<AccountWebViewRegister> opening = Robolectric.buildActivity(AccountWebViewRegister.class, next).create();
        WebView web = opening.get().findViewById(R.id.registerWebview);
        // the page is asked for on the UI thread, as the screen is created
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
        AccountWebViewRegister register = opening.start().postCreate(null).resume().visible().get();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        View loading = register.findViewById(R.id.weibologin_loadingbar);
        assertEquals(View.VISIBLE, loading.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        String form = "http://reg.provider.example/reg/reg_mob2.jsp?product=newsclient&step=2";
        // Returning true, with the form URL now the last one loaded, means the client loads portal
        // links in this same WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(web, form));
        assertEquals(form, shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, form);
        assertEquals(View.GONE, loading.getVisibility());
        // A success page whose username is empty is ignored: nothing is started and the screen
        // stays open.
        client.onPageFinished(web, "http://reg.provider.example/reg/regok.jsp?username=");
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());

        // The name arrives with its @ encoded as %40, and the new login screen's field shows it
        // decoded.
        client.onPageFinished(web, "http://reg.provider.example/reg/regok.jsp?product=newsclient&username=newbie%40163.com");
        Intent login = shadowOf(register).getNextStartedActivity();
        assertTrue(register.isFinishing());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("newbie@163.com", ((EditText) second.findViewById(R.id.login_username)).getText().toString());

        // back on the first login screen, the name typed there is still in its field
        first.restart().start().resume();
        assertEquals("newbie", typed.getText().toString());
    }
}
