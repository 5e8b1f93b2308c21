/*
 * Tests the settings screen: the cloud switch for a logged-out and a logged-in user, the push
 * switch, clearing the image cache behind a confirm dialog, and the guide row. Each test builds a
 * fresh SettingsActivity through setup(), so its views are laid out and its click handlers are
 * bound. The switch tests read the stored preferences through PrefHelper, with defaults opposite
 * to the expected value. That way a missing key fails the assertion instead of passing. Only the
 * logged-in cloud test needs the stub server, which it closes in a try-with-resources block.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.netease.book.Accounts;
import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.stub.StubServer;
import com.netease.book.util.Constant;
import com.netease.util.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void cloudSwitchSendsALoggedOutUserToLoginFirst() {
        SettingsActivity settings = open();
        CheckBox cloud = settings.findViewById(R.id.settings_cloud_switcher);
        // A logged-out user cannot turn the cloud on: the box stays unchecked, cloud_open is
        // stored as false, a toast asks for login and LoginActivity is started.
        cloud.performClick();

        assertFalse(cloud.isChecked());
        assertFalse(PrefHelper.getBoolean(settings, "cloud_open", true));
        assertEquals(settings.getString(R.string.personal_center_login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudSwitchOfALoggedInUser() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (StubServer server = StubServer.start()) {
            Accounts.loggedIn();
            SettingsActivity settings = open();
            CheckBox cloud = settings.findViewById(R.id.settings_cloud_switcher);
            assertTrue(cloud.isChecked());
            // A click on the cloud_space row flips the same checkbox as a click on the box itself,
            // and stores the new state.
            settings.findViewById(R.id.cloud_space).performClick();
            assertFalse(cloud.isChecked());
            assertFalse(PrefHelper.getBoolean(settings, "cloud_open", true));
            cloud.performClick();
            assertTrue(PrefHelper.getBoolean(settings, "cloud_open", false));
        }
    }

    @Test
    public void pushSwitch() {
        SettingsActivity settings = open();
        CheckBox push = settings.findViewById(R.id.settings_push_switcher);
        assertFalse(push.isChecked());
        // The login_space row toggles the push switch and stores is_pushing.
        settings.findViewById(R.id.login_space).performClick();
        assertTrue(push.isChecked());
        assertTrue(PrefHelper.getBoolean(settings, "is_pushing", false));
        push.performClick();
        assertFalse(PrefHelper.getBoolean(settings, "is_pushing", true));
    }

    @Test
    public void clearsTheImageCacheAfterConfirming() throws Exception {
        File cached = new File(Constant.FILE_TMP_IMG, "cover.100x140.auto.jpg");
        // The image folder may not exist yet, so it is created before the empty file is written.
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        SettingsActivity settings = open();

        settings.findViewById(R.id.clear_memory).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.settings_clear_memory_yes), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion ends with the clear_memory_ok toast, which is awaited because it may come after
        // the click returns.
        Screens.waitUntil(() -> settings.getString(R.string.settings_clear_memory_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }

    @Test
    public void guideRowOpensTheGuide() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.settings_guide).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
    }
}
