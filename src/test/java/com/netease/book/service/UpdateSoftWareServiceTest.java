/*
 * Covers the update service. On Wi-Fi, an update notice in the stub's notice data makes the splash
 * show a dialog, and its update button starts the service with the package link. The service shows
 * a progress notification that opens the shelf and saves the package. It then drops the
 * notification, shows a download error toast and stops itself, because the stub's package fails
 * the signature check. A start with no link stops the service without doing anything.
 */
package com.netease.book.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.activity.Welcome;
import com.netease.book.stub.StubServer;
import com.netease.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateSoftWareServiceTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void updateDownloadsWithProgressThenRejectsAnUnsignedPackage() throws Exception {
        // The download path in this test depends on the device being on Wi-Fi.
        Screens.wifi();
        // A version of 9.9.9 in an "update" notice makes the splash offer an update.
        server.setData("notice.json",
                "{\"app_version\":\"9.9.9\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.n_udpate).performClick();
        // The dialog's button starts the service; its intent carries the package URL checked
        // below.
        Intent start = shadowOf(welcome).getNextStartedService();
        UpdateSoftWareService service = Robolectric.buildService(UpdateSoftWareService.class, start)
                .create().startCommand(0, 1).get();

        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notices = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification id 1 holds the download progress.
        Screens.waitUntil(() -> notices.getNotification(1) != null);
        Notification progress = notices.getNotification(1);
        assertEquals(R.layout.download_notify, progress.contentView.getLayoutId());
        // Applying the RemoteViews inflates the custom layout, which makes the progress text
        // readable.
        View shown = progress.contentView.apply(app, new FrameLayout(app));
        String percent = ((TextView) shown.findViewById(R.id.download_notify_percenttext)).getText().toString();
        // One or two digits followed by "(0K/0K)": the shown text is below 100%, and the stub's
        // package is small enough for both sizes to show as 0K.
        assertTrue(percent, percent.matches("\\d{1,2}%\\(0K/0K\\)"));
        Intent open = shadowOf(progress.contentIntent).getSavedIntent();
        assertTrue(shadowOf(progress.contentIntent).isActivityIntent());
        assertEquals(LocalShelfActivity.class.getName(), open.getComponent().getClassName());
        // The extra marks the shelf as being opened from the notification.
        assertTrue(open.getBooleanExtra("noticefy", false));

        // At 100% the package is checked against the app's signature: the stub's package is not signed.
        Screens.waitUntil(() -> ShadowToast.showedToast("抱歉，下载错误"));
        // The progress notification is cancelled on the failed check.
        assertNull(notices.getNotification(1));
        // The download has ended: the service stops, which lets its wake and Wi-Fi locks go.
        Screens.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(start.getStringExtra("url").endsWith("/book_android.apk"));
        String saved = FileUtils.getAppDownloadPath() + "book_android.apk";
        // The saved file is byte-for-byte the stub's package, so the rejection happens after a
        // complete download.
        assertArrayEquals(Files.readAllBytes(StubServer.DATA.resolve("book_android.apk")),
                Files.readAllBytes(Paths.get(saved)));

        // The progress notification's intent brings up the shelf.
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the noticefy extra set, the shelf starts no other activity within the next second.
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void aStartWithoutALinkEndsQuietly() {
        // An empty intent has no url extra, so the service has nothing to download.
        UpdateSoftWareService service = Robolectric.buildService(UpdateSoftWareService.class, new Intent())
                .create().startCommand(0, 1).get();
        Screens.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
