/*
 * Exercises login against a local stub server that each test starts before it runs and closes
 * after, so every test gets a fresh record of posted forms. The first test goes from the personal
 * center into the login screen. It checks what a successful login stores and starts, and then
 * checks that the personal center shows the account once it is back in the foreground. The other
 * two tests check refusals: a wrong password that does reach the server, and empty fields or a
 * missing network, which must never post anything.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.netease.book.Accounts;
import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.app.BookApplication;
import com.netease.book.service.CloudSyncBookService;
import com.netease.book.stub.StubServer;
import com.netease.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Server for the current test, started in setUp and closed in tearDown so posted requests
     * never carry over from one test to the next.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds LoginActivity with no intent and drives it through create, start and resume, for the
     * tests that do not arrive from the personal center.
     */
    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void logsInFromThePersonalCenter() {
        // Starts from the shelf a first run leaves, so that the user's shelf can later be shown to
        // have taken over the device's guide book.
        Accounts.firstRunShelf();
        ActivityController<PersonalCenterActivity> controller = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        PersonalCenterActivity center = controller.get();
        // While logged out, register shows and logout is hidden; the end of the test checks that
        // these states are reversed.
        assertEquals(View.VISIBLE, center.findViewById(R.id.pc_button_register).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.pc_button_logout).getVisibility());
        center.findViewById(R.id.pc_button_login).performClick();
        Intent next = shadowOf(center).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the exact intent the personal center started, so any
        // extras it carries reach the activity.
        LoginActivity login = Accounts.logIn(Robolectric.buildActivity(LoginActivity.class, next).setup().get(),
                "reader", Accounts.PASSWORD);
        // Login finishes asynchronously, and the activity finishing is the signal that it is done.
        Screens.waitUntil(login::isFinishing);

        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
        Map<String, String> posted = server.posted("/logins.jsp").get(0);
        assertEquals("reader", posted.get("username"));
        assertEquals("t", posted.get("product"));
        assertEquals(Accounts.USER, PrefHelper.getString(login, "login_username", ""));
        // Whatever form the password is stored in, it must not contain the plain password.
        assertFalse(PrefHelper.getString(login, "login_password", "").contains(Accounts.PASSWORD));
        assertTrue(PrefHelper.getString(login, "login_cookie", "").startsWith("NTES_SESS="));
        assertTrue(PrefHelper.getBoolean(login, "cloud_open", false));
        // A successful login also starts the cloud sync service, which the shadow reports as the
        // next started service.
        assertEquals(CloudSyncBookService.class.getName(),
                shadowOf(login).getNextStartedService().getComponent().getClassName());
        BookApplication app = (BookApplication) login.getApplication();
        assertEquals(Accounts.USER, app.getUserAccount());
        // the device's shelf (the guide book) became the user's shelf
        Screens.waitUntil(() -> !Accounts.userShelf().isEmpty());
        // The first row of the user's shelf is compared by product id with the guide book id from
        // the string resources.
        assertEquals(login.getString(R.string.guide_book_id), Accounts.userShelf().get(0).getProductID());

        // The personal center is cycled back to the foreground after the login, and the checks
        // below rely on it refreshing its views during that cycle.
        controller.pause().stop().restart().start().resume();
        assertEquals(Accounts.USER, ((TextView) center.findViewById(R.id.pc_login_tip)).getText().toString());
        assertEquals(View.VISIBLE, center.findViewById(R.id.pc_button_logout).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.pc_button_login).getVisibility());
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        LoginActivity login = Accounts.logIn(open(), Accounts.USER, "wrong");
        // Waits both for the form to reach the server and for a toast, because the failure message
        // only appears after the server answers.
        Screens.waitUntil(() -> !server.posted("/logins.jsp").isEmpty() && ShadowToast.shownToastCount() > 0);

        assertEquals("登录失败:请输入正确的用户名和密码!", ShadowToast.getTextOfLatestToast());
        // On failure the login screen stays open, nothing is stored, and the app is not marked as
        // logged in.
        assertFalse(login.isFinishing());
        assertEquals("", PrefHelper.getString(login, "login_username", ""));
        assertFalse(((BookApplication) login.getApplication()).isLogin());
    }

    @Test
    public void emptyFieldsAndNoNetworkAreRefused() {
        // An empty username is refused first; the next call fills in the username and so reaches
        // the password check.
        LoginActivity login = Accounts.logIn(open(), "", "");
        assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
        Accounts.logIn(login, Accounts.USER, "");
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network to null makes the shadowed connectivity manager report no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Accounts.logIn(login, Accounts.USER, Accounts.PASSWORD);
        assertEquals("登录失败:网络异常或超时!", ShadowToast.getTextOfLatestToast());
        // The network check comes before any request, so the server saw no login post at all.
        assertTrue(server.posted("/logins.jsp").isEmpty());
    }
}
