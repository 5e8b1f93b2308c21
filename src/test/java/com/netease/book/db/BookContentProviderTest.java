/*
 * Runs inserts, a bulk insert, a query, an update and deletes through the bookmark table's content
 * URI, with one observer registered on that URI. Row counts are checked after each step, and the
 * observer's list of changed URIs is checked at the end, including after a delete that matches
 * nothing.
 */
package com.netease.book.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookContentProviderTest {

    /**
     * Builds one bookmark row holding just a book id and a start position.
     */
    private static ContentValues mark(String bookId, int begin) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("mark_begin", begin);
        return values;
    }

    /**
     * Closes the cursor once its row count is taken, so the assertions can query as often as they
     * like.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void crudThroughTheTableInTheUriNotifiesObservers() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = BookContentProvider.BookMarksDbHelper.getUri();
        final List<Uri> changes = new ArrayList<>();
        // Passing true makes URIs below the table URI reach the observer as well as the table URI
        // itself.
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                changes.add(changed);
            }
        });

        assertNotNull(resolver.insert(uri, mark("1001", 10)));
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[] {mark("1001", 20), mark("1002", 30)}));
        // Book 1001 has two marks, one at 10 and one at 20, so a query on its id gives 2.
        assertEquals(2, count(resolver.query(uri, null, "book_id = ?", new String[] {"1001"}, null)));

        ContentValues moved = new ContentValues();
        moved.put("mark_begin", 99);
        // Only the mark at 20 matches, so exactly one row moves to 99.
        assertEquals(1, resolver.update(uri, moved, "mark_begin = ?", new String[] {"20"}));
        assertEquals(1, count(resolver.query(uri, null, "mark_begin = 99", null, null)));

        // Both marks of 1001 go, leaving the single mark of 1002.
        assertEquals(2, resolver.delete(uri, "book_id = ?", new String[] {"1001"}));
        assertEquals(1, count(resolver.query(uri, null, null, null, null)));
        // Four changes: one each for the insert, the bulk insert, the update and the delete, which
        // means the two-row bulk insert notifies once.
        assertEquals(4, changes.size());
        assertTrue(changes.get(0).toString().endsWith("t_book_marks"));

        // a change that touches no row tells nobody
        assertEquals(0, resolver.delete(uri, "book_id = ?", new String[] {"none"}));
        assertEquals(4, changes.size());
    }
}
