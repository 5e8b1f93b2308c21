/*
 * Tests the splash screen against a stub server whose notice.json drives the update and notice
 * dialogs. launch builds Welcome and waits until either a dialog shows or the main looper has a
 * task scheduled. goOn then runs the looper for two seconds and checks that LocalShelfActivity was
 * started and the splash is finishing. It then builds the shelf from that intent.
 * relaunchShowsDialog starts the splash again so that the never-remind choice, kept in preferences
 * as tip_never, can be checked across launches. Network checks need Screens.wifi to be called
 * first.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.model.LocalBook;
import com.netease.book.service.UpdateSoftWareService;
import com.netease.book.stub.StubServer;
import com.netease.book.util.Constant;
import com.netease.book.view.SlideGridView;
import com.netease.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Welcome launch() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Robolectric reports Duration.ZERO when the main looper has nothing scheduled, so any
        // other value means the delayed move on to the shelf is pending.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
        return welcome;
    }

    private LocalShelfActivity goOn(Welcome welcome) {
        // idle runs the tasks that are already due, and idleFor then advances the clock two
        // seconds so the delayed start of the shelf fires.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LocalShelfActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        return Robolectric.buildActivity(LocalShelfActivity.class, next).setup().get();
    }

    @Test
    public void splashOpensTheFirstRunShelf() {
        LocalShelfActivity shelf = goOn(launch());

        SlideGridView grid = shelf.findViewById(R.id.gride);
        // A first run fills one page of 9 slots: slot 0 is the guide book, whose text file is
        // written to the txt folder, and slot 8 is an empty slot of type "null".
        assertEquals(9, grid.getAdapter().getCount());
        LocalBook guide = (LocalBook) grid.getAdapter().getItem(0);
        assertEquals(shelf.getString(R.string.guide_book_id), guide.getProductID());
        assertEquals("book", guide.getType());
        assertEquals("null", ((LocalBook) grid.getAdapter().getItem(8)).getType());
        assertTrue(new File(Constant.FILE_DIR_BOOK_TXT + guide.getProductID() + ".txt").exists());
    }

    @Test
    public void newerVersionOffersTheUpdate() {
        Screens.wifi();
        // Version 9.9.9 is newer than the app's, so an update dialog appears in which the OK
        // button is hidden.
        server.setData("notice.json",
                "{\"app_version\":\"9.9.9\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        Welcome welcome = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("更快更稳", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.n_ok).getVisibility());
        // The update button starts UpdateSoftWareService with the download url, and the splash
        // still goes on to the shelf afterwards.
        dialog.findViewById(R.id.n_udpate).performClick();

        Intent service = shadowOf(welcome).getNextStartedService();
        assertEquals(UpdateSoftWareService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://files.example/3g/client/book_android.apk", service.getStringExtra("url"));
        goOn(welcome);
    }

    @Test
    public void sameVersionGoesStraightOn() {
        Screens.wifi();
        // Version 1.0.0 is treated as the installed one, so no dialog shows and the splash goes
        // straight on.
        server.setData("notice.json",
                "{\"app_version\":\"1.0.0\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        Welcome welcome = launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        goOn(welcome);
    }

    /** Launches the splash again: true when it shows a dialog, false when it goes straight on to the shelf. */
    private boolean relaunchShowsDialog() {
        // Clearing the recorded dialogs makes the final check see only a dialog from this launch.
        ShadowAlertDialog.reset();
        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        Screens.waitUntil(() -> {
            // Each poll advances the clock by 500 ms, so the splash's delayed start can fire while
            // the loop waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(again).peekNextStartedActivity() != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    @Test
    public void noticeWithNeverRemindShowsOnce() {
        Screens.wifi();
        // The default notice.json gives a notice titled "公告", which has no update or cancel
        // button.
        Welcome welcome = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("公告", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.n_udpate).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.n_cancel).getVisibility());
        // Ticking the box and pressing OK stores tip_never, so the same notice is skipped on the
        // next launch.
        dialog.findViewById(R.id.n_checkbox).performClick();
        dialog.findViewById(R.id.n_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PrefHelper.getBoolean(welcome, "tip_never", false));
        goOn(welcome);

        assertFalse(relaunchShowsDialog());
        // A notice with new content is shown again despite tip_never.
        server.setData("notice.json", "{\"app_version\":\"1.0.0\",\"title\":\"公告\",\"content\":\"新公告\",\"type\":\"notice\"}");
        assertTrue(relaunchShowsDialog());
    }

    @Test
    public void neverRemindSkipsOnlyThatVersion() {
        Screens.wifi();
        server.setData("notice.json",
                "{\"app_version\":\"9.9.8\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        Welcome welcome = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Never-remind with cancel declines version 9.9.8 without starting the update service.
        dialog.findViewById(R.id.n_checkbox).performClick();
        dialog.findViewById(R.id.n_cancel).performClick();
        assertNull(shadowOf(welcome).getNextStartedService());
        goOn(welcome);

        // The same version is skipped on relaunch, while the newer 9.9.9 brings the dialog back.
        assertFalse(relaunchShowsDialog());
        server.setData("notice.json",
                "{\"app_version\":\"9.9.9\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        assertTrue(relaunchShowsDialog());
    }
}
