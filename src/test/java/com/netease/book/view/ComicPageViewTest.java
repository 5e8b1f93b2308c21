/*
 * Checks ComicPageView under native graphics, so bitmaps are really written to disk, decoded and
 * recycled. comic() puts a view holding one inflated page on screen and runs the pending main-loop
 * work. One test pages from the last of eight images back to the first and expects the last page's
 * bitmap to be released. The other pulls a page down, holds it still, lets go, and expects the
 * page to return to the top.
 */
package com.netease.book.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.netease.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicPageViewTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A comic page view holding one page, as inflated, on the screen. */
    private ComicPageView comic() {
        ComicPageView view = new ComicPageView(activity);
        view.addView(LayoutInflater.from(activity).inflate(R.layout.comic_page_item_view, view, false));
        // Called by hand because the view is built in code rather than inflated from XML.
        view.onFinishInflate();
        activity.setContentView(view);
        // Idling the main looper runs the layout and posted tasks before the test touches the
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void pagingFarBackReleasesTheHighPages() throws Exception {
        String[] images = new String[8];
        for (int i = 0; i < images.length; i++) {
            images[i] = "p" + i + ".png";
            try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), images[i]))) {
                // Eight 4×4 PNG pages go into the cache dir, which setImagePath later points at.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ComicPageView view = comic();
        view.setImages(images);
        view.setImagePath(activity.getCacheDir().getPath());
        // setCurrentIndex is static, so the index is shared by every ComicPageView; 7 is the last
        // of the eight pages.
        ComicPageView.setCurrentIndex(7);
        ImageView last = view.getNextPage().findViewById(R.id.img);
        Bitmap high = ((BitmapDrawable) last.getDrawable()).getBitmap();
        // Jumping to 0 and then asking for the previous page is the paging that the assertion
        // expects to recycle the page 7 bitmap.
        ComicPageView.setCurrentIndex(0);
        view.getPrePage();
        assertTrue(high.isRecycled());
    }

    @Test
    public void aPullHeldStillThenLetGoSpringsBack() {
        ComicPageView view = comic();
        View page = view.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down at y=100, a 100 px pull to y=200 after 20 ms, a hold at the same spot until 500 ms,
        // then release at 520 ms; page top must be 0 again.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals(0, page.getTop());
    }
}
