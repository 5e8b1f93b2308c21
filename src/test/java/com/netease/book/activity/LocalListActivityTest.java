/*
 * Tests LocalListActivity, which the shelf opens either through its mode switcher or through its
 * search entry. shelfWithBooks sets up the shelf in order: a first start, then each book's details
 * fetched through the StubServer, a download slot added, the text file copied in and the slot
 * turned into a book. A second start then gives the shelf under test. ids reads the book ids from
 * an adapter, so the shelf grid and the list can be compared in order.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.book.view.SlideGridView;
import com.netease.util.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalListActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server also answers the book detail requests inside shelfWithBooks.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The shelf of a second start, after the first start and the download of these books from the
     * stub server had put them on the shelf.
     */
    static LocalShelfActivity shelfWithBooks(String... ids) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The first start leaves guide001 on the shelf ahead of any downloaded book, as the ids
        // checked below show.
        Robolectric.buildActivity(LocalShelfActivity.class).setup();
        ArrayList<LocalBook> slots = BookUtils.getBookList(app, resolver);
        for (String id : ids) {
            Book book = new Book();
            book.readFromJSONObject(HttpUtils.getHttpJSONObjectResult(
                    "http://books.example/book/detail/" + id + ".html", null, "GET", app));
            // addDownload returns the slot position that transformDownloadToBook then fills.
            int pos = BookUtils.addDownload(app, resolver, slots, book);
            // The text is copied before the transform, into the book directory under the book id.
            Files.copy(StubServer.DATA.resolve("books/" + id + ".txt"),
                    Paths.get(Constant.FILE_DIR_BOOK_TXT + id + ".txt"), StandardCopyOption.REPLACE_EXISTING);
            BookUtils.transformDownloadToBook(app, resolver, slots, pos, book, null);
        }
        return Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
    }

    static LocalListActivity open(Intent intent) {
        LocalListActivity list = Robolectric.buildActivity(LocalListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.local_list);
        // The adapter is set asynchronously, so tests read rows only after it is present.
        Screens.waitUntil(() -> rows.getAdapter() != null);
        return list;
    }

    static List<String> ids(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            LocalBook book = (LocalBook) adapter.getItem(i);
            // Only entries of type "book" are collected; entries of any other type are skipped.
            if ("book".equals(book.getType())) {
                out.add(book.getProductID());
            }
        }
        return out;
    }

    @Test
    public void listModeShowsTheShelfsBooksAndSwitchesBack() throws Exception {
        LocalShelfActivity shelf = shelfWithBooks("1001", "1002");
        SlideGridView grid = shelf.findViewById(R.id.gride);
        shelf.findViewById(R.id.mode_switcher).performClick();
        Intent toList = shadowOf(shelf).getNextStartedActivity();
        // Switching modes starts the list and finishes the shelf.
        assertTrue(shelf.isFinishing());

        LocalListActivity list = open(toList);
        ListView rows = list.findViewById(R.id.local_list);
        assertEquals(ids(grid.getAdapter()), ids(rows.getAdapter()));
        assertEquals(Arrays.asList("guide001", "1001", "1002"), ids(rows.getAdapter()));

        // Leaving the reader tells the list the book's new progress.
        Intent progress = new Intent("action_read_progress");
        progress.putExtra("bid", "1001");
        progress.putExtra("book_read_progress", "12.5%");
        progress.putExtra("book_read_progress_text", "第二章 听雨");
        list.sendBroadcast(progress);
        // The broadcast reaches the list only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is book 1001, because guide001 is at 0; its progress shows as [12.5%] 第二章 听雨.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("[12.5%] 第二章 听雨", ((TextView) row.findViewById(R.id.progress)).getText().toString());

        list.findViewById(R.id.mode_switcher).performClick();
        assertEquals(LocalShelfActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());

        LocalListActivity again = open(toList);
        // Back from list mode starts the shelf with from_locallist set and finishes the list.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(LocalShelfActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("from_locallist", false));
        assertTrue(again.isFinishing());
    }

    @Test
    public void searchFromTheShelfFiltersByAuthorOrNameAndBackLeavesIt() throws Exception {
        LocalShelfActivity shelf = shelfWithBooks("1001", "1002");
        LocalShelfActivityTest.pick(shelf, "搜索");
        LocalListActivity list = open(shadowOf(shelf).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        EditText search = list.findViewById(R.id.search_text);
        ListView rows = list.findViewById(R.id.local_list);
        TextView tip = list.findViewById(R.id.tip_text);
        // Search mode hides the control view and focuses the search box.
        assertEquals(View.GONE, list.findViewById(R.id.control_view).getVisibility());
        assertTrue(search.hasFocus());

        search.setText("林泉");
        // 林泉 is the author of 1001; 灯塔 below matches only 1002.
        assertEquals(Arrays.asList("1001"), ids(rows.getAdapter()));
        assertEquals("共找到1本书", tip.getText().toString());
        search.setText("灯塔");
        assertEquals(Arrays.asList("1002"), ids(rows.getAdapter()));

        search.setText("不存在");
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.search_no_results).getVisibility());
        // With no match the no-results view shows and the count tip is hidden.
        assertEquals(View.GONE, tip.getVisibility());

        // Back while searching clears the query and restores the full list instead of leaving the
        // screen.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("guide001", "1001", "1002"), ids(rows.getAdapter()));
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.search_no_results).getVisibility());
        assertFalse(list.isFinishing());
    }
}
