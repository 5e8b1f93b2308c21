/*
 * Tests the bookmark tab with a logged-in account (Accounts) and a StubServer for each test. The
 * first test puts one mark in the cloud through CloudSync and adds another from the reader's menu.
 * It then opens the tab and checks that the local database and the list each end up with both
 * marks, with neither doubled. The second inserts a mark straight through the content provider and
 * checks that tapping it finishes the tab.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.netease.book.Accounts;
import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookMark;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookStringUtils;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class BookMarkActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Accounts.loggedIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static int marks(String bookId) {
        return BookUtils.getBookMarks(Accounts.app().getContentResolver(), bookId).size();
    }

    private static BookMarkActivity tab(String bookId) {
        return tab(bookId, 0);
    }

    /**
     * Builds the tab the way the tab screen would, from type, book_id and book_length extras; the
     * one-argument overload passes type 0.
     */
    private static BookMarkActivity tab(String bookId, int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_length", 1000);
        return Robolectric.buildActivity(BookMarkActivity.class, intent).setup().get();
    }

    @Test
    public void theBookmarkTabMergesTheCloudsMarksWithoutDuplicates() {
        LocalBook guide = Accounts.userShelf().get(0);
        String id = guide.getProductID();
        // another device marked the book at offset 500
        new CloudSync(Accounts.app()).addBookMark(id, "另一台设备的书签", "500", BookStringUtils.base64Encode(id + "-500", "utf-8"));

        // this device marks its first page in the reader, which sends the mark to the cloud too
        Intent open = new Intent(Accounts.app(), ReadBookActivity.class);
        open.putExtra("parcelable_data_item", guide);
        ReadBookActivity reader = Robolectric.buildActivity(ReadBookActivity.class, open).setup().get();
        RoboMenuItem add = new RoboMenuItem(ReadBookActivity.MENU_ADD_BOOKMARK);
        add.setTitle(reader.getString(R.string.menu_add_bookmark));
        reader.onMenuItemSelected(0, add);
        // Two posts to the add-marks endpoint are expected: the one CloudSync made above and the
        // reader's. The local count of one is the reader's own mark.
        Screens.waitUntil(() -> server.posted("/book/user/marks/add/").size() == 2 && marks(id) == 1);
        Screens.waitUntil(() -> new CloudSync(Accounts.app()).getBookMarks(id).size() == 2);

        // Opening a tab starts the merge. The wait ends once the local count leaves one, and
        // exactly two must then remain; a second local copy of the reader's own mark would give
        // three and fail.
        tab(id);
        Screens.waitUntil(() -> marks(id) != 1);
        assertEquals(2, marks(id));
        // A newly built tab reads the merged marks into its list.
        ListView list = tab(id).findViewById(R.id.bookmark);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void tappingAMarkOfAnotherTypeClosesTheTab() {
        BookMark mark = new BookMark();
        mark.setBookId("1001");
        mark.setType(1);
        Accounts.app().getContentResolver().insert(BookContentProvider.BookMarksDbHelper.getUri(),
                mark.generateContentValues());
        BookMarkActivity tab = tab("1001", 1);
        shadowOf((ListView) tab.findViewById(R.id.bookmark)).performItemClick(0);
        assertTrue(tab.isFinishing());
    }
}
