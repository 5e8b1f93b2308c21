/*
 * Checks logout from the personal center for a logged-in user, once for each of the confirmation
 * dialog's two choices. Setup starts the stub server, logs in, and rewrites the user's second
 * shelf row as book 1002 of type book, which the device shelf does not hold, so the effect of the
 * choice can be seen. The shared logOut helper asserts everything that both choices must clear.
 * Each test then checks only whether 1002 ends up on the device shelf.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.netease.book.Accounts;
import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.app.BookApplication;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Accounts.loggedIn();
        // the user's shelf holds a book the device's own shelf does not
        ArrayList<LocalBook> shelf = Accounts.userShelf();
        // Index 1 must exist on the logged-in user's shelf, and updateDb writes the change back so
        // the activity reads it from the database.
        shelf.get(1).setProductID("1002");
        shelf.get(1).setType("book");
        BookUtils.updateDb(Accounts.app(), shelf);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Opens the personal center, confirms the logged-in name, taps logout and presses the given
     * dialog button, then waits for the logout toast because logout finishes asynchronously. Every
     * check after the wait holds for either button: prefs cleared, app logged out, buttons
     * swapped, a logout broadcast sent, and the user's shelf emptied.
     */
    private PersonalCenterActivity logOut(int button) {
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        assertEquals(Accounts.USER, ((TextView) center.findViewById(R.id.pc_login_tip)).getText().toString());
        center.findViewById(R.id.pc_button_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(center.getString(R.string.personal_center_keep_userinfo_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Screens.waitUntil(() -> center.getString(R.string.logout_successfully).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("", PrefHelper.getString(center, "login_username", ""));
        assertFalse(PrefHelper.getBoolean(center, "cloud_open", true));
        assertFalse(((BookApplication) center.getApplication()).isLogin());
        assertEquals(View.VISIBLE, center.findViewById(R.id.pc_button_login).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.pc_button_logout).getVisibility());
        // Passes if any broadcast the app sent has the action "logout"; neither order nor count is
        // checked.
        boolean sent = false;
        for (Intent intent : shadowOf(center.getApplication()).getBroadcastIntents()) {
            sent |= "logout".equals(intent.getAction());
        }
        assertTrue(sent);
        assertTrue(Accounts.userShelf().isEmpty());
        return center;
    }

    /**
     * True only when a device shelf row matches both the product id and the type "book"; a match
     * on the id alone does not count.
     */
    private static boolean onDevice(String id) {
        for (LocalBook book : Accounts.deviceShelf()) {
            if (id.equals(book.getProductID()) && "book".equals(book.getType())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logoutKeepingTheBooks() {
        // The positive button keeps the user's books, so 1002 is still on the device after logout.
        logOut(DialogInterface.BUTTON_POSITIVE);
        assertTrue(onDevice("1002"));
    }

    @Test
    public void logoutDroppingTheBooks() {
        // The neutral button drops them, yet the device shelf still holds the guide book.
        logOut(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(onDevice("1002"));
        assertTrue(onDevice(Accounts.app().getString(R.string.guide_book_id)));
    }
}
