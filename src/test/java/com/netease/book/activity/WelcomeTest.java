package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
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
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
        return welcome;
    }

    private LocalShelfActivity goOn(Welcome welcome) {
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
        server.setData("notice.json",
                "{\"app_version\":\"9.9.9\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        Welcome welcome = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("更快更稳", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.n_ok).getVisibility());
        dialog.findViewById(R.id.n_udpate).performClick();

        Intent service = shadowOf(welcome).getNextStartedService();
        assertEquals(UpdateSoftWareService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://files.example/3g/client/book_android.apk", service.getStringExtra("url"));
        goOn(welcome);
    }

    @Test
    public void sameVersionGoesStraightOn() {
        Screens.wifi();
        server.setData("notice.json",
                "{\"app_version\":\"1.0.0\",\"title\":\"新版本\",\"content\":\"更快更稳\",\"type\":\"update\"}");
        Welcome welcome = launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        goOn(welcome);
    }
}
