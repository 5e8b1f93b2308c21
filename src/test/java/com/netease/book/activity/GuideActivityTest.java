/*
 * Swipes through the guide's ScrollLayout with synthetic touch events and draws frames so that
 * each page settles. After every swipe the test checks that the scroll lands on a whole page. It
 * also checks that only the last of the six pages enables the start button, and that a tap on it
 * finishes the guide.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.netease.book.R;
import com.netease.book.view.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /** A slow drag from right to left across most of the page. */
    private static void swipeLeft(ScrollLayout pages) {
        // Example with a width of 720: down at 648, eight moves of 72 every 100 ms, up at 72 after
        // one second.
        int w = pages.getWidth();
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        for (int i = 1; i <= 8; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), 100, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
        // the frames of the next second: each draw moves the page on
        View screen = pages.getRootView();
        // Drawing the root view onto an off-screen bitmap runs the page's scrolling. The loop
        // below gives 60 frames of 16 ms, about one second, for the page to settle.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    @Test
    public void slidesThroughTheGuideAndTheLastPageEnablesStart() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ScrollLayout pages = guide.findViewById(R.id.guide_scrolllayout);
        View go = guide.findViewById(R.id.gotoexperience);
        // Six pages mean five swipes reach the last one, at scrollX = 5 * width.
        assertEquals(6, pages.getChildCount());
        assertTrue(pages.getWidth() > 0);

        for (int page = 1; page < 5; page++) {
            swipeLeft(pages);
            // After swipe n the page rests exactly n widths in, for example at 720 for the first
            // swipe when the width is 720.
            assertEquals(page * pages.getWidth(), pages.getScrollX());
            assertFalse(go.isEnabled());
        }
        swipeLeft(pages);
        assertEquals(5 * pages.getWidth(), pages.getScrollX());
        assertTrue(go.isEnabled());

        go.performClick();
        assertTrue(guide.isFinishing());
    }
}
