/*
 * Covers the service that syncs the shelf with the user's cloud shelf, with a stub server and a
 * logged-in account set up for each test. In the first test the splash starts the sync, and the
 * service asks in a system-level dialog whether to restore a cloud book. Accepting downloads the
 * book, shows a notification during the download, fills an empty shelf slot, broadcasts
 * "cloud_done" and schedules the repeating progress service. In the second test the shelf already
 * has the cloud book, so no dialog appears and only the newer local progress is sent up.
 */
package com.netease.book.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.netease.book.Accounts;
import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.activity.Welcome;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.book.util.Constant;
import com.netease.book.view.SlideGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncBookServiceTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Accounts.loggedIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Scans every broadcast the app has sent for one with the given action.
     */
    private static boolean broadcast(String action) {
        for (Intent intent : shadowOf(Accounts.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restoresACloudBookTheDeviceLacks() {
        // the next start of the app: the splash starts the sync when cloud is on
        shadowOf(Accounts.app()).clearStartedServices();
        // The shelf and the service are started from intents the splash produces; clearing earlier
        // started services first makes the next one the sync.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Advancing the main looper 3 s lets the splash's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent sync = shadowOf(welcome).getNextStartedService();
        assertEquals(CloudSyncBookService.class.getName(), sync.getComponent().getClassName());
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        SlideGridView grid = shelf.findViewById(R.id.gride);
        // The dialog showing now is remembered so that the wait below can detect the one the
        // service adds.
        AlertDialog loggingIn = ShadowAlertDialog.getLatestAlertDialog();
        CloudSyncBookService service = Robolectric.buildService(CloudSyncBookService.class, sync).create().startCommand(0, 1).get();

        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != loggingIn);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // A service has no activity window, so its question is shown as a system alert window.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ask.getWindow().getAttributes().type);
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("云端有"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 10 marks the download in progress, and tapping it opens the shelf.
        Notification downloading = shadowOf(nm).getNotification(10);
        assertEquals(LocalShelfActivity.class.getName(),
                shadowOf(downloading.contentIntent).getSavedIntent().getComponent().getClassName());

        // the shelf shows the book in its first empty slot once the sync is done
        Screens.waitUntil(() -> "1002".equals(((LocalBook) grid.getAdapter().getItem(1)).getProductID()));
        assertTrue(broadcast("cloud_done"));
        // Slot 1 is the first empty slot on this shelf, so the restored book lands there.
        LocalBook restored = (LocalBook) grid.getAdapter().getItem(1);
        assertEquals("book", restored.getType());
        assertEquals("1002", Accounts.userShelf().get(1).getProductID());
        // The shelf keeps its length a multiple of 9, so it grows only in whole blocks of slots.
        assertEquals(0, Accounts.userShelf().size() % 9);
        assertTrue(new File(Constant.FILE_DIR_BOOK_TXT + "1002.txt").exists());
        assertEquals("1002", server.posted("/book/stat/download/").get(0).get("bookid"));
        // Notification 10 is removed once the download completes.
        assertNull(shadowOf(nm).getNotification(10));

        // the cloud progress of the books on the device comes down every five minutes from now on
        AlarmManager alarms = (AlarmManager) Accounts.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 300000 ms is five minutes, and the alarm's operation starts the progress service.
        assertEquals(300000, alarm.getIntervalMs());
        assertEquals(CloudSyncProgressService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aShelfInStepSendsOnlyNewerProgress() {
        // The cloud already has 1002, and the local update time is set 60 s ahead so that the
        // device's progress counts as newer.
        ArrayList<LocalBook> shelf = Accounts.userShelf();
        LocalBook book = shelf.get(1);
        book.setProductID("1002");
        book.setType("book");
        book.setReadWords(80);
        book.setReadProgressText("第二章 塔");
        book.setReadUpdateTime(System.currentTimeMillis() + 60000);
        BookUtils.updateDb(Accounts.app(), shelf);

        AlertDialog loggingIn = ShadowAlertDialog.getLatestAlertDialog();
        // The service is only created and never given a start command, and that is enough for it
        // to run the sync.
        Robolectric.buildService(CloudSyncBookService.class).create();
        Screens.waitUntil(() -> broadcast("cloud_done"));

        // The latest dialog is unchanged, so the service asked nothing when no cloud book was
        // missing.
        assertSame(loggingIn, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("80", new CloudSync(Accounts.app()).getBooks().get(0).get(CloudSync.PROGRESS));
        // Newer progress goes up in a batch update whose JSON carries the chapter text.
        assertTrue(server.posted("/book/user/books/batchupdate/").get(0).get("jsondata").contains("第二章 塔"));
    }
}
