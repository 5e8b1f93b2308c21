/*
 * Covers the push service: the splash's first start switches pushes on and starts the service,
 * which notifies a push newer than the one saved as last seen. The notice opens the shelf, and the
 * shelf forwards to the book's details both when first created and when handed a new intent. The
 * saved id then moves to the new push. A second test checks that a push already seen produces no
 * notice and leaves the saved id alone.
 */
package com.netease.book.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.activity.BookDetailsActivity;
import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.activity.Welcome;
import com.netease.book.stub.StubServer;
import com.netease.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private StubServer server;
    /**
     * The default zone is saved here and restored in tearDown, so the zone shift does not leak
     * into other tests.
     */
    private TimeZone zone;
    private Context app;
    /**
     * Shadow of the notification manager, used to count and read posted notices.
     */
    private ShadowNotificationManager notices;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // PushService asks only between 10:00 and 22:59 local time: put the device where it is about noon.
        zone = TimeZone.getDefault();
        // Hours since the epoch, taken modulo 24, give the current UTC hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // An offset of 12 minus the UTC hour puts local time between 12:00 and 12:59. For example,
        // UTC hour 3 gives GMT+9 and UTC hour 20 gives GMT-8.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        app = RuntimeEnvironment.getApplication();
        notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.close();
    }

    /** The service as the first start of the splash starts it (the first start turns pushes on). */
    private ServiceController<PushService> startedBySplash() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first start has to have switched pushes on, or the splash would not start the
        // service.
        assertTrue(PrefHelper.getBoolean(app, "is_pushing", false));
        Intent start = shadowOf(welcome).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(PushService.class, start).create();
    }

    /** How many push notifications the service put up for this book. */
    private long notified(String bookId) {
        // Each notice the service posts logs the book id, so counting matching log lines counts
        // notices per book.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.equals("push mBookId: " + bookId)).count();
    }

    @Test
    public void newPushIsNotifiedAndOpensTheBooksDetails() {
        // Push 1002 counts as already seen, which makes the stub's push 1003 new.
        PrefHelper.putString(app, "last_book_id", "push_1002");
        // started again by the next launch: it still asks once
        startedBySplash().startCommand(0, 1).startCommand(0, 2);

        // The two start commands still produce a single notice.
        Screens.waitUntil(() -> notices.size() == 1);
        // The notice is posted under the app icon's resource id.
        Notification notice = notices.getNotification(R.drawable.icon);
        assertEquals("漫画新作免费阅读，点击查看。", shadowOf(notice).getContentText().toString());
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notice.contentIntent).isActivityIntent());
        assertEquals(LocalShelfActivity.class.getName(), open.getComponent().getClassName());

        // The shelf opens with it, or, already open (singleTask), gets it as a new intent.
        ActivityController<LocalShelfActivity> shelf = Robolectric.buildActivity(LocalShelfActivity.class, open).setup();
        // The loop reads two started activities: one comes from creating the shelf with the intent
        // and one from handing it over again as a new intent.
        shelf.newIntent(open);
        for (int i = 0; i < 2; i++) {
            Intent details = shadowOf(shelf.get()).getNextStartedActivity();
            assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("1003", details.getStringExtra("bid"));
        }

        // Once notified, 1003 becomes the last push seen, so it is not notified again.
        Screens.waitUntil(() -> "push_1003".equals(PrefHelper.getString(app, "last_book_id", "")));
        assertEquals(1, notified("1003"));
    }

    @Test
    public void noNewPushNotifiesNothing() throws Exception {
        // Push 1003 is already the one seen last, so the service has nothing new to report.
        PrefHelper.putString(app, "last_book_id", "push_1003");
        startedBySplash().startCommand(0, 1);

        Thread.sleep(2000); // the service asks 0.5 s after its start
        // Idling the main looper delivers anything the service posted during the sleep before the
        // checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notices.size());
        assertEquals("push_1003", PrefHelper.getString(app, "last_book_id", ""));
    }
}
