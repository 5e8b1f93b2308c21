package com.netease.book.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.netease.book.R;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.util.PrefHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A shelf filled before it opens, the books' files, and a finger on the screen. */
final class ShelfFixture {

    /**
     * Only static helpers; never instantiated.
     */
    private ShelfFixture() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The books' folders are shared by the tests of a run: each test starts without them. */
    static void clearFiles() {
        delete(new File(Constant.FILE_DIR_BOOK));
        delete(new File(Constant.FILE_DIR_BOOK_IMG));
    }

    /**
     * Deletes depth first; listFiles() gives null for a plain or missing file, so only that file
     * is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * A shelf of one page (more when more ids are given): a downloaded book per id ("" leaves the
     * slot empty), text books as book/txt/<id>.txt, comics (ids starting with "c") as a folder.
     */
    static void fillShelf(String... ids) throws IOException {
        // Stored before any insert, so the shelf opens with these books rather than as a first
        // run.
        PrefHelper.putBoolean(context(), "first_open_app", false);
        // Rounds up to whole pages of 9: 1 to 9 ids give 9 slots, 10 give 18, and no ids give
        // none.
        int size = (ids.length + 8) / 9 * 9;
        for (int i = 0; i < size; i++) {
            String id = i < ids.length ? ids[i] : "";
            BookUtils.insertBook(context(), context().getContentResolver(),
                    id.isEmpty() ? BookUtils.addNullBook(i) : book(id, i));
        }
    }

    private static LocalBook book(String id, int order) throws IOException {
        boolean comic = id.startsWith("c");
        LocalBook book = new LocalBook();
        book.setProductID(id);
        // formattype is 3 for a comic and 0 for a text book, matching setFormatType below.
        book.setJsonContent("{\"productid\":\"" + id + "\",\"name\":\"书" + id + "\",\"shortname\":\"书" + id
                + "\",\"author\":\"某\",\"formattype\":" + (comic ? 3 : 0) + "}");
        book.setName("书" + id);
        book.setShortName("书" + id);
        book.setFormatType(comic ? 3 : 0);
        File dir;
        if (comic) {
            dir = new File(Constant.FILE_DIR_BOOK_COMIC + id + "/");
            dir.mkdirs();
            write(new File(dir, "p1.png"), "page");
            // A comic's dir ends in "/"; a text book's dir is the .txt file's own path.
            book.setBookDir(dir.getPath() + "/");
        } else {
            File txt = new File(Constant.FILE_DIR_BOOK_TXT + id + ".txt");
            txt.getParentFile().mkdirs();
            write(txt, "###第一章\n正文");
            book.setBookDir(txt.getPath());
        }
        book.setType("book");
        book.setImageDir("simple_default_cover.png");
        book.setForeground(R.drawable.book_item_null);
        book.setOrder(order);
        book.setDownloadStatus("done");
        book.setReadProgress("");
        book.setReadProgressText("");
        return book;
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The product ids of the shelf's slots, "" for an empty one. */
    static List<String> ids(List<LocalBook> books) {
        List<String> ids = new ArrayList<>();
        for (LocalBook book : books) {
            // An empty slot has the type "null" as a string and maps to "".
            ids.add("null".equals(book.getType()) ? "" : book.getProductID());
        }
        return ids;
    }

    /** The broadcasts sent so far with this action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }

    /**
     * Set on ACTION_DOWN and reused by later MOVE and UP events, so they form one gesture; there
     * is one finger at a time.
     */
    private static long downTime;

    /** The centre of view in the window (a slot's view may serve another slot after a layout). */
    static float[] centre(View view) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // E.g. a view at (10, 20), 100 by 140, gives (60, 90).
        return new float[] {loc[0] + view.getWidth() / 2f, loc[1] + view.getHeight() / 2f};
    }

    /** A finger event at the centre of view. */
    static void touch(Activity activity, int action, View view) {
        float[] c = centre(view);
        touch(activity, action, c[0], c[1]);
    }

    /** A finger event at (x, y) of the window. */
    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so nothing may keep a reference to it.
        event.recycle();
    }

    static void tap(Activity activity, View view) {
        touch(activity, MotionEvent.ACTION_DOWN, view);
        touch(activity, MotionEvent.ACTION_UP, view);
        // 300 ms lets the click posted by the UP event run.
        idle(300);
    }

    /** Holds the finger on view until the long press fires. */
    static void longPress(Activity activity, View view) {
        touch(activity, MotionEvent.ACTION_DOWN, view);
        // 1000 ms is past the platform's long-press timeout, 500 ms by default.
        idle(1000);
    }

    /** Moves the held finger to view and rests there until a drag over it acts; returns the point. */
    static float[] dragTo(Activity activity, View view) {
        float[] c = centre(view);
        // Three moves 100 ms apart give the drag time to act on the view under the finger.
        for (int i = 0; i < 3; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, c[0], c[1]);
            idle(100);
        }
        return c;
    }

    /**
     * Runs the main looper for ms of its clock in frames of 16 ms: a page turn posts itself until
     * its Scroller ends, which idle() would run forever at one instant.
     */
    static void frames(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // E.g. ms = 100 runs 7 frames (t = 0 to 96), so 112 ms pass.
        for (long t = 0; t < ms; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 20 tasks per frame, so a task that reposts itself for the same instant
            // cannot hold one frame forever.
            for (int i = 0; i < 20; i++) {
                Duration next = looper.getNextScheduledTaskTime();
                // Zero means nothing is scheduled; a task due later waits for its frame.
                if (next.isZero() || next.toMillis() > SystemClock.uptimeMillis()) {
                    break;
                }
                looper.runOneTask();
            }
        }
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
