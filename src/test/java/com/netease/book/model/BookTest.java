/*
 * Checks how book models are read and kept. A full details JSON is parsed into a Book, and a null
 * object leaves the Book empty. A shelf LocalBook is written to a Parcel and read back, then
 * stored through the local book content provider and read back from a cursor. A last test covers
 * equality for a bookmark that has no bookmark id.
 */
package com.netease.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.Parcel;

import com.netease.book.db.BookContentProvider;
import com.netease.book.util.BookUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /**
     * Details JSON with one related book and one section, used by both parsing tests.
     */
    private static final String DETAILS = "{\"productid\":\"1003\",\"name\":\"小猫旅行记（漫画）\",\"shortname\":\"小猫旅行记\","
            + "\"author\":\"米团\",\"formattype\":3,\"downloadsize\":\"898\",\"boardid\":\"b\",\"commentsid\":\"t1003\","
            + "\"relative\":[{\"productid\":\"1001\",\"shortname\":\"山居笔记\"}],"
            + "\"section\":[{\"sectionid\":\"p1.png\",\"sectionname\":\"第一话\",\"seqid\":1,\"sid\":1,\"wordcount\":0}]}";

    @Test
    public void detailsJsonIsReadAndKept() throws Exception {
        Book book = new Book();
        book.readFromJSONObject(new JSONObject(DETAILS));

        assertEquals("1003", book.getProductID());
        assertEquals(3, book.getFormatType());
        assertEquals("898", book.getDownloadSize());
        assertEquals("p1.png", book.getSectionList().get(0).getSectionId());
        assertEquals("山居笔记", book.getRelativeList()[0].getShortName());
        // The related-book array has at least five slots; slots with no related book in the JSON
        // stay null.
        assertNull(book.getRelativeList()[4]);
        // The raw JSON is kept with the book, so its fields can be parsed again later.
        assertEquals("1003", new JSONObject(book.getJsonContent()).getString("productid"));

        Book failed = new Book();
        // A null object leaves the id null but the section list empty rather than null.
        failed.readFromJSONObject(null);
        assertNull(failed.getProductID());
        assertEquals(0, failed.getSectionList().size());
    }

    @Test
    public void shelfBookSurvivesParcelAndDatabase() throws Exception {
        // The argument 4 becomes the book's order, which the parcel copy must keep.
        LocalBook book = BookUtils.addNullBook(4);
        book.readFromJSONObject(new JSONObject(DETAILS));
        book.setProductID("1003");
        book.setJsonContent(DETAILS);
        book.setType("book");
        book.setReadWords(2);

        Parcel parcel = Parcel.obtain();
        book.writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before the creator reads it, or reading would
        // start past the written data.
        parcel.setDataPosition(0);
        LocalBook copy = LocalBook.CREATOR.createFromParcel(parcel);
        assertEquals("小猫旅行记", copy.getShortName());
        assertEquals(3, copy.getFormatType());
        assertEquals(2, copy.getReadWords());
        assertEquals(4, copy.getOrder());

        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The values made by generateContentValues go in through the provider, and readFromCursor
        // reads them back below.
        resolver.insert(BookContentProvider.LocalBookDbHelper.getUri(), book.generateContentValues());
        Cursor cursor = resolver.query(BookContentProvider.LocalBookDbHelper.getUri(), null, null, null, null);
        cursor.moveToFirst();
        LocalBook stored = new LocalBook();
        stored.readFromCursor(cursor);
        cursor.close();
        assertEquals("1003", stored.getProductID());
        assertEquals("小猫旅行记", stored.getShortName());
        assertEquals(3, stored.getFormatType());
        assertEquals("book", stored.getType());
    }

    @Test
    public void aBookmarkWithoutIdEqualsNoOtherObject() {
        // a comic's bookmark is saved without a bookmark id
        BookMark comic = new BookMark();
        comic.setBookId("1003");
        // Comic bookmarks carry no bookmark id, so equality must fail even against a freshly made
        // bookmark.
        assertFalse(comic.equals(new BookMark()));
        assertFalse(comic.equals("1003"));
    }
}
