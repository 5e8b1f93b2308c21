/*
 * Tests for editing the local shelf grid with a StubServer logged in and cloud sync on. A long
 * press and release enters edit mode; cancel leaves it, and a tick made before cancelling does not
 * survive into the next session. Delete with nothing ticked shows a toast. With two books ticked,
 * confirming removes them from the grid and the stored shelf, deletes their text file and comic
 * folder and t1's bookmarks, closes edit mode, and posts both ids to the cloud's delete endpoint.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalShelfEditTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ShelfFixture.clearFiles();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static List<LocalBook> slots(SlideGridView grid) {
        List<LocalBook> slots = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            slots.add((LocalBook) grid.getAdapter().getItem(i));
        }
        return slots;
    }

    /** A long press (and letting go) enters edit mode. */
    private static void edit(LocalShelfActivity shelf, SlideGridView grid) {
        // The long press alone starts a drag; the release on the same view and the 100 ms idle
        // leave the shelf in edit mode.
        ShelfFixture.longPress(shelf, grid.getViewAtPosition(0));
        ShelfFixture.touch(shelf, MotionEvent.ACTION_UP, grid.getViewAtPosition(0));
        ShelfFixture.idle(100);
    }

    @Test
    public void longPressEditsCancelUnticksAndDeleteRemovesTheTickedBooksWithTheirFiles() throws Exception {
        PrefHelper.putString(ShelfFixture.context(), "login_username", "reader");
        PrefHelper.putString(ShelfFixture.context(), "login_password", "secret");
        PrefHelper.putBoolean(ShelfFixture.context(), CloudSync.CLOUD_OPEN, true);
        ShelfFixture.fillShelf("t1", "c2", "t3");
        // A bookmark for t1 is stored first, so the test can check that deleting the book also
        // removes its marks.
        ContentValues mark = new ContentValues();
        mark.put("book_id", "t1");
        mark.put("type", 0);
        mark.put("mark_begin", 5);
        ShelfFixture.context().getContentResolver().insert(BookContentProvider.BookMarksDbHelper.getUri(), mark);
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        SlideGridView grid = shelf.findViewById(R.id.gride);
        Button delete = shelf.findViewById(R.id.top_button_delete);

        edit(shelf, grid);
        // Slot 2 is ticked and the session is cancelled; the top bar returns and slot 2's check
        // box is hidden.
        ShelfFixture.tap(shelf, grid.getViewAtPosition(2));
        shelf.findViewById(R.id.top_button_cancel).performClick();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.INVISIBLE, grid.getViewAtPosition(2).findViewById(R.id.check_box).getVisibility());

        edit(shelf, grid);
        // In edit mode the edit bar replaces the top bar, and each slot shows its check box.
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.top_edit_layout).getVisibility());
        assertEquals(View.GONE, shelf.findViewById(R.id.top_bar).getVisibility());
        CheckBox box = grid.getViewAtPosition(1).findViewById(R.id.check_box);
        assertEquals(View.VISIBLE, box.getVisibility());

        delete.performClick();
        // With nothing ticked, delete shows the no-items toast instead of a confirmation dialog.
        assertEquals(shelf.getString(R.string.local_delete_tip_no_items), ShadowToast.getTextOfLatestToast());

        ShelfFixture.tap(shelf, grid.getViewAtPosition(0));
        ShelfFixture.tap(shelf, grid.getViewAtPosition(1));
        assertTrue(box.isChecked());
        // Slot 2, ticked in the cancelled session, stays unticked, and the label counts only the
        // two new ticks.
        assertFalse(((CheckBox) grid.getViewAtPosition(2).findViewById(R.id.check_box)).isChecked());
        assertEquals("删除 (2)", delete.getText().toString());
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screens.waitUntil(() -> !ShelfFixture.broadcasts("action_delete_book").isEmpty());
        // t3 moves to the first of the nine slots, and the rest have empty ids.
        List<String> left = Arrays.asList("t3", "", "", "", "", "", "", "", "");
        assertEquals(left, ShelfFixture.ids(slots(grid)));
        assertEquals(left, ShelfFixture.ids(BookUtils.getBookList(shelf, shelf.getContentResolver())));
        assertFalse(new File(Constant.FILE_DIR_BOOK_TXT + "t1.txt").exists());
        // The comic book's whole folder is removed, while the unticked t3 keeps its text file.
        assertFalse(new File(Constant.FILE_DIR_BOOK_COMIC + "c2").exists());
        assertTrue(new File(Constant.FILE_DIR_BOOK_TXT + "t3.txt").exists());
        assertTrue(BookUtils.getBookMarks(shelf.getContentResolver(), "t1").isEmpty());
        assertEquals(View.GONE, shelf.findViewById(R.id.top_edit_layout).getVisibility());
        // The cloud delete is posted asynchronously, so the test waits for it and checks that both
        // ids are in the request.
        Screens.waitUntil(() -> !server.posted("/book/user/books/del/").isEmpty());
        String ids = server.posted("/book/user/books/del/").get(0).toString();
        assertTrue(ids, ids.contains("t1") && ids.contains("c2"));
    }
}
