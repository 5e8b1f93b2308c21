/*
 * Runs the app's start-up under Robolectric against a stub server, which the try-with-resources
 * block closes at the end. The test builds the splash activity, waits until it either shows a
 * notice dialog or schedules a delayed task, and dismisses any dialog. It then advances the clock
 * so the splash starts its next activity. It builds that activity from the recorded intent, prints
 * each screen's texts, and writes the last screen to a PNG.
 */
package com.netease.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.activity.Welcome;
import com.netease.book.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The start (README): the launcher opens the splash, the splash asks the stub server for its notice
 * and goes on to the bookshelf. Prints what each screen shows; the last screen goes to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (StubServer server = StubServer.start()) {
            Screens.wifi();
            Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
            System.out.println("[Welcome] " + Screens.texts(welcome.getWindow().getDecorView()));

            Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    || !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("[Notice] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                View ok = dialog.findViewById(R.id.n_ok);
                (ok.getVisibility() == View.VISIBLE ? ok : dialog.findViewById(R.id.n_cancel)).performClick();
            }
            // Advances the virtual clock by 3 seconds so the splash's delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // Robolectric only records activities that are started, so the test builds the shelf
            // itself from the recorded intent.
            LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class, next).setup().get();
            // Runs the tasks posted during setup before the shelf's texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[LocalShelfActivity] " + Screens.texts(shelf.getWindow().getDecorView()));
            Screens.png(shelf, "target/start-screen.png");
            System.out.println("screen written to target/start-screen.png");
        }
    }
}
