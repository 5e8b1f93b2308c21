/*
 * Robolectric tests of the local shelf's list screen in edit mode. The first test ticks a book,
 * leaves edit mode through the mode switcher, edits again, ticks a different book and confirms the
 * delete. It then checks that only the second book leaves the stored shelf and the disk, and that
 * the list ends with two rows. The second test overwrites a stored book's JSON with formattype 1
 * and checks that tapping it starts no activity. The menu helper sends a full MENU press and
 * clicks the entry that the recursive text search finds.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocalListEditTest {

    @Before
    public void setUp() {
        // Each test starts from ShelfFixture.clearFiles, so book files from another test cannot
        // change the file-existence checks.
        ShelfFixture.clearFiles();
    }

    /** Opens the menu with the MENU key and clicks the entry with this title. */
    private static void menu(LocalListActivity list, int title) {
        // A full key press is sent, down then up, before the menu's content view is searched.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShelfFixture.idle(0);
        // The title resource is resolved to text and matched exactly; if no entry matches, find
        // returns null and performClick throws.
        View entry = find(list.getmMenu().getContentView(), list.getString(title));
        entry.performClick();
        ShelfFixture.idle(0);
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text equals the given
     * string, taking children in index order; null when nothing below matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickRow(ListView rows, int position) {
        // getChildAt indexes laid-out children, so position only maps to a book while every row is
        // on screen; the tests wait until the child count equals the book count before clicking.
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    @Test
    public void aBookTickedInACancelledEditIsNotDeletedByTheNextDelete() throws Exception {
        ShelfFixture.fillShelf("t1", "t2", "t3");
        LocalListActivity list = Robolectric.buildActivity(LocalListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.local_list);
        // Rows can appear after setup returns, so the test waits until all three exist before
        // clicking by index.
        Screens.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 3);

        // First edit session: t1 is ticked, then the mode switcher ends the session without
        // deleting.
        menu(list, R.string.menu_edit);
        clickRow(rows, 0);
        list.findViewById(R.id.mode_switcher).performClick();

        menu(list, R.string.menu_edit);
        clickRow(rows, 1);
        TextView delete = list.findViewById(R.id.online_library);
        // A count of 1 shows that the t1 tick from the cancelled session was not carried into this
        // one.
        assertEquals("删除 (1)", delete.getText().toString());
        delete.performClick();
        // Threads are snapshotted before confirming, so the workers started by the delete can be
        // told apart and joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the delete's worker changes the shown rows on the UI thread only
        while (list.isEditing) {
            // Each posted UI task runs one at a time while the worker may still be running, until
            // the screen leaves edit mode.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name prefix are joined, each for at most
            // ten seconds.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(10000);
            }
        }
        // At this point the adapter still reports three entries; the drop to two visible rows is
        // awaited at the end.
        assertEquals(3, rows.getAdapter().getCount());

        Screens.waitUntil(() -> !ShelfFixture.broadcasts("action_delete_book").isEmpty());
        // The stored shelf keeps nine slots: t2 is removed, t3 moves up behind t1, and the rest
        // have empty ids.
        assertEquals(Arrays.asList("t1", "t3", "", "", "", "", "", "", ""),
                ShelfFixture.ids(BookUtils.getBookList(list, list.getContentResolver())));
        // t1's text file remains because its tick was cancelled, while t2's file is deleted.
        assertTrue(new File(Constant.FILE_DIR_BOOK_TXT + "t1.txt").exists());
        assertFalse(new File(Constant.FILE_DIR_BOOK_TXT + "t2.txt").exists());
        Screens.waitUntil(() -> rows.getChildCount() == 2);
    }

    @Test
    public void aBookOfAnotherFormatOpensNothing() throws Exception {
        ShelfFixture.fillShelf("t1");
        ContentValues v = new ContentValues();
        // The stored JSON of t1 is replaced with one whose formattype is 1 before the list screen
        // opens.
        v.put("book_content", "{\"productid\":\"t1\",\"shortname\":\"书t1\",\"formattype\":1}");
        ShelfFixture.context().getContentResolver().update(BookUtils.getUri(ShelfFixture.context()), v,
                "productid=?", new String[] {"t1"});
        LocalListActivity list = Robolectric.buildActivity(LocalListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.local_list);
        Screens.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 1);
        clickRow(rows, 0);
        // No started activity means the tap on a formattype-1 book opened nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
