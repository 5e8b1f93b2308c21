/*
 * Keeps the bookshelf in memory as a list of LocalBook slots and keeps that list in step with a
 * shelf table and the bookmark table. Each slot has a type: "book" for a finished book, "download"
 * for one still downloading, or the string "null" for an empty placeholder. The list is laid out
 * in pages of Constant.SHELF_BOOK_NUMBER slots: methods here find or append empty slots, turn them
 * into downloads and then into books, and rebuild page-edge markers. Edits to the list are written
 * back either row by row, through the ContentResolver with rows matched by book_order or
 * productid, or all at once by updateDb, which rewrites the whole table.
 */
package com.netease.book.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Pair;
import android.widget.BaseAdapter;

import com.netease.book.R;
import com.netease.book.db.BookContentProvider;
import com.netease.book.db.BookDatabaseHelper;
import com.netease.book.model.Book;
import com.netease.book.model.BookMark;
import com.netease.book.model.LocalBook;
import com.netease.book.view.SlideGridView;
import com.netease.util.PrefHelper;
import com.netease.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static helpers and no state, so every call works on the list, resolver or database
 * passed in. The synchronized methods share the class lock, so two of them cannot pick the same
 * empty slot at the same moment.
 */
public class BookUtils {

    /**
     * Picks the signed-in user's table or the anonymous one from the current login state. Every
     * resolver read and write here goes through this method, so the state must not change between
     * loading a list and writing it back.
     */
    public static Uri getUri(Context context) {
        return CloudSync.isLogin(context) ? BookContentProvider.UserLocalBookDbHelper.getUri() : BookContentProvider.LocalBookDbHelper.getUri();
    }

    /**
     * Gives the raw table name matching getUri, for the methods that use a SQLiteDatabase directly
     * instead of the ContentResolver.
     */
    public static String getTable(Context context) {
        return CloudSync.isLogin(context) ? "t_user_local_book" : "t_local_book";
    }

    public static ArrayList<LocalBook> getBookList(Context context, ContentResolver contentResolver) {
        return getBooks(context, contentResolver, getUri(context));
    }

    public static ArrayList<LocalBook> getBookList(Context context, ContentResolver contentResolver, Uri uri) {
        return getBooks(context, contentResolver, uri);
    }

    /**
     * Reads every row, including placeholders and downloads, sorts them with BookComparator and
     * then numbers them. Sorting must come first because markPositions sets each book's order from
     * its index in the sorted list.
     */
    private static ArrayList<LocalBook> getBooks(Context context, ContentResolver contentResolver, Uri uri) {
        ArrayList<LocalBook> localBooks = new ArrayList<>();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            LocalBook localBook = new LocalBook();
            localBook.readFromCursor(cursor);
            localBooks.add(localBook);
        }
        cursor.close();
        Collections.sort(localBooks, new BookComparator());
        // Rewrites order to match the list index, which transformNullToDownload later relies on
        // when it matches a row by book_order.
        markPositions(localBooks);
        return localBooks;
    }

    /**
     * Same as getBooks, but also counts the slots whose type is not "null", so books and downloads
     * both count. With 3 books, 1 download and 5 empty slots the pair holds 9 entries and the
     * count 4.
     */
    public static Pair<ArrayList<LocalBook>, Integer> getBookListAndCount(Context context, ContentResolver contentResolver) {
        int count = 0;
        ArrayList<LocalBook> localBooks = new ArrayList<>();
        Cursor cursor = contentResolver.query(getUri(context), null, null, null, null);
        while (cursor.moveToNext()) {
            LocalBook localBook = new LocalBook();
            localBook.readFromCursor(cursor);
            localBooks.add(localBook);
            if (!localBook.getType().equals("null")) {
                ++count;
            }
        }
        cursor.close();
        Collections.sort(localBooks, new BookComparator());
        markPositions(localBooks);
        return new Pair<>(localBooks, count);
    }

    /**
     * Unlike getBookList, the result here is neither sorted nor numbered; it holds only finished
     * books in cursor order.
     */
    public static ArrayList<LocalBook> getRealBookList(Context context, ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(getUri(context), null, null, null, null);
        return getRealBookCursor(cursor);
    }

    public static ArrayList<LocalBook> getRealBookList(Context context, SQLiteDatabase database) {
        Cursor cursor = database.query(getTable(context), null, null, null, null, null, null);
        return getRealBookCursor(cursor);
    }

    /**
     * Keeps only rows whose book_type is "book" and closes the cursor, which the caller must not
     * use afterwards.
     */
    private static ArrayList<LocalBook> getRealBookCursor(Cursor cursor) {
        ArrayList<LocalBook> localBooks = new ArrayList<>();
        while (cursor.moveToNext()) {
            String type = cursor.getString(cursor.getColumnIndex("book_type"));
            if (type.equals("book")) {
                LocalBook localBook = new LocalBook();
                localBook.readFromCursor(cursor);
                localBooks.add(localBook);
            }
        }
        cursor.close();
        return localBooks;
    }

    /**
     * Returns books and downloads in cursor order and skips empty slots. Like getRealBookCursor,
     * it does not sort or number the result.
     */
    public static ArrayList<LocalBook> getRealAndDownloadBookList(Context context, ContentResolver contentResolver) {
        ArrayList<LocalBook> localBooks = new ArrayList<>();
        Cursor cursor = contentResolver.query(getUri(context), null, null, null, null);
        while (cursor.moveToNext()) {
            String type = cursor.getString(cursor.getColumnIndex("book_type"));
            if (type.equals("book") || type.equals("download")) {
                LocalBook localBook = new LocalBook();
                localBook.readFromCursor(cursor);
                localBooks.add(localBook);
            }
        }
        cursor.close();
        return localBooks;
    }

    /**
     * Returns a new, blank LocalBook when no row has this productid, so callers get an empty
     * object rather than null. When several rows match, only the first one is read.
     */
    public static LocalBook getBook(Context context, ContentResolver contentResolver, String productId) {
        LocalBook book = new LocalBook();

        String selection = "productid=?";
        String[] selectionArgs = new String[]{productId};
        Cursor cursor = contentResolver.query(getUri(context), null, selection, selectionArgs, null);
        if (cursor.moveToNext()) {
            book.readFromCursor(cursor);
        }
        cursor.close();

        return book;
    }

    /**
     * Reads the bookmarks of one book through the provider; the overload below does the same on an
     * open database.
     */
    public static ArrayList<BookMark> getBookMarks(ContentResolver contentResolver, String bookId) {
        Uri uri = BookContentProvider.BookMarksDbHelper.getUri();
        String selection = "book_id=?";
        String[] selectionArgs = new String[]{bookId};
        Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
        return getBookMarks(cursor);
    }

    public static ArrayList<BookMark> getBookMarks(SQLiteDatabase database, String bookId) {
        String table = "t_book_marks";
        String selection = "book_id=?";
        String[] selectionArgs = new String[]{bookId};
        Cursor cursor = database.query(table, null, selection, selectionArgs, null, null, null);
        return getBookMarks(cursor);
    }

    /**
     * Maps each bookmark row into a BookMark field by field and closes the cursor before
     * returning.
     */
    private static ArrayList<BookMark> getBookMarks(Cursor cursor) {
        ArrayList<BookMark> bookMarks = new ArrayList<>();
        while (cursor.moveToNext()) {
            BookMark bookMark = new BookMark();
            bookMark.setBookId(cursor.getString(cursor.getColumnIndex("book_id")));
            bookMark.setBookProgress(cursor.getString(cursor.getColumnIndex("book_progress")));
            bookMark.setContent(cursor.getString(cursor.getColumnIndex("content")));
            bookMark.setReadDate(cursor.getString(cursor.getColumnIndex("read_date")));
            bookMark.setMarkBegin(cursor.getInt(cursor.getColumnIndex("mark_begin")));
            bookMark.setType(cursor.getInt(cursor.getColumnIndex("type")));
            bookMark.setBookMarkId(cursor.getString(cursor.getColumnIndex("bookmark_id")));
            bookMarks.add(bookMark);
        }
        cursor.close();

        return bookMarks;
    }

    /**
     * Builds one page of empty placeholders with orders 0 up to SHELF_BOOK_NUMBER - 1 and inserts
     * each one through the resolver as its own call.
     */
    public static ArrayList<LocalBook> initFirstShelf(ContentResolver contentResolver, Context context) {
        ArrayList<LocalBook> localBooks = new ArrayList<>();

        for (int i = 0; i < Constant.SHELF_BOOK_NUMBER; ++i) {
            LocalBook localBook = addNullBook(i);
            localBooks.add(localBook);
            insertBook(context, contentResolver, localBook);
        }

        // Stores the flag so the app can tell that the first shelf has been built.
        PrefHelper.putBoolean(context, "first_open_app", false);
        return localBooks;
    }

    /**
     * Builds the first shelf page directly in the database: slot 0 holds the guide book and the
     * others are empty placeholders. Unlike the resolver version, this one leaves the
     * first_open_app preference unchanged.
     */
    public static ArrayList<LocalBook> initFirstShelf(Context context) {
        ArrayList<LocalBook> localBooks = new ArrayList<>();
        BookDatabaseHelper dbHelper = new BookDatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // All inserts share one transaction, so the rows are written together. The transaction
        // commits only because setTransactionSuccessful is called before endTransaction.
        database.beginTransaction();
        for (int i = 0; i < Constant.SHELF_BOOK_NUMBER; ++i) {
            LocalBook localBook;
            // Only slot 0 gets the guide book. The other slots are numbered from 1 by addNullBook.
            if (i == 0) {
                localBook = getGuideBook(context);
            } else {
                localBook = addNullBook(i);
            }
            localBooks.add(localBook);
            database.insert(getTable(context), null, localBook.generateContentValues());
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        dbHelper.close();

        return localBooks;
    }

    /**
     * Describes the bundled guide book, read from string resources, as a finished text book
     * (format type 0) at order 0. The same author, name, product id and format type go into the
     * JSON content and into the fields, so the two stay in agreement.
     */
    private static LocalBook getGuideBook(Context context) {
        LocalBook localBook = new LocalBook();

        JSONObject jObj = new JSONObject();
        String productId = context.getString(R.string.guide_book_id);
        String name = context.getString(R.string.guide_book_name);
        try {
            jObj.put("author", context.getString(R.string.guide_book_author));
            jObj.put("name", name);
            jObj.put("shortname", name);
            jObj.put("productid", productId);
            jObj.put("formattype", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        localBook.setJsonContent(jObj.toString());
        localBook.setProductID(productId);
        localBook.setName(name);
        localBook.setShortName(name);
        localBook.setFormatType(0);
        // The path follows the layout transformToLocalBook uses for format 0: the text folder plus
        // the product id plus ".txt".
        localBook.setBookDir(Constant.FILE_DIR_BOOK_TXT + productId + ".txt");
        localBook.setType("book");
        localBook.setImageDir("transparent.png");
        localBook.setForeground(R.drawable.book_item_null);
        localBook.setOrder(0);
        localBook.setShowCheckBox(false);
        localBook.setSelected(false);
        localBook.setShowProgressBar(false);
        localBook.setShowProgressText(false);
        localBook.setReadWords(0);
        localBook.setReadProgress("");
        localBook.setReadProgressText("");
        localBook.setDownloadStatus("done");
        localBook.setSpecialPosition(Constant.BOOK_POSITION_NORMAL);
        return localBook;
    }

    /**
     * Inserts a single row built from the book's content values into the current table.
     */
    public static void insertBook(Context context, ContentResolver contentResolver, LocalBook localBook) {
        contentResolver.insert(getUri(context), localBook.generateContentValues());
    }

    /**
     * Creates an empty slot. Its type is the four-letter string "null", not a Java null, and every
     * check in this class compares getType() against that string.
     */
    public static LocalBook addNullBook(int order) {
        LocalBook localBook = new LocalBook();
        localBook.setBookDir("");
        localBook.setType("null");
        localBook.setImageDir("transparent.png");
        localBook.setForeground(R.drawable.book_item_null);
        localBook.setOrder(order);
        localBook.setShowCheckBox(false);
        localBook.setSelected(false);
        localBook.setShowProgressBar(false);
        localBook.setShowProgressText(false);
        localBook.setDownloadStatus("done");
        localBook.setSpecialPosition(Constant.BOOK_POSITION_NORMAL);
        return localBook;
    }

    /**
     * Finds the first empty slot, turns it into a waiting download and returns its index, or -1
     * when the list is empty. When a grid and adapter are given, it also pages the grid to that
     * slot and refreshes the adapter.
     */
    public static synchronized int addDownload(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks, Book book, SlideGridView gridView, BaseAdapter adapter) {
        int insertPosition = -1;

        int nullPosition = -1;
        int bookCount = localBooks.size();
        // nullPosition follows i, so when no slot is "null" the loop ends on the last index. The
        // check below tells "found at the end" apart from "none found".
        for (int i = 0; i < bookCount; ++i) {
            nullPosition = i;
            if (localBooks.get(i).getType().equals("null")) {
                break;
            }
        }

        if (gridView != null && adapter != null) {
            // The range check fails only for an empty list, where nullPosition stays -1 and
            // nothing changes.
            if (nullPosition > -1 && nullPosition < bookCount) {
                // if no null book in last page, it need new page
                if (nullPosition == bookCount - 1 && !localBooks.get(nullPosition).getType().equals("null")) {
                    // A new page is needed here; transformNullToDownload then reads index
                    // nullPosition + 1, so the list must already hold that entry once addPage
                    // returns.
                    gridView.addPage();
                    insertPosition = nullPosition + 1;
                    transformNullToDownload(context, contentResolver, localBooks, insertPosition, book);
                    // Integer division gives the page that holds the slot. For example, with 6
                    // slots per page, slot 7 lies on page 1.
                    gridView.snapToScreen(insertPosition / Constant.SHELF_BOOK_NUMBER);
                    adapter.notifyDataSetChanged();
                } else {
                    insertPosition = nullPosition;
                    transformNullToDownload(context, contentResolver, localBooks, insertPosition, book);
                    gridView.snapToScreen(insertPosition / Constant.SHELF_BOOK_NUMBER);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (nullPosition > -1 && nullPosition < bookCount) {
            // if no null book in last page, it need new page
            if (nullPosition == bookCount - 1 && !localBooks.get(nullPosition).getType().equals("null")) {
                // When no grid is given, a page of placeholders is appended and stored. Their
                // orders continue from the old size, so the first of them sits at nullPosition +
                // 1, which equals bookCount.
                for (int index = 0; index < Constant.SHELF_BOOK_NUMBER; ++index) {
                    LocalBook nullBook = addNullBook(index + bookCount);
                    localBooks.add(nullBook);
                    insertBook(context, contentResolver, nullBook);
                }
                insertPosition = nullPosition + 1;
                transformNullToDownload(context, contentResolver, localBooks, insertPosition, book);
            } else {
                insertPosition = nullPosition;
                transformNullToDownload(context, contentResolver, localBooks, insertPosition, book);
            }
        }

        return insertPosition;
    }

    /**
     * Does the same as the grid-less branch of the overload above: it fills the first empty slot,
     * appending and storing a new page first if the shelf is full.
     */
    public static synchronized int addDownload(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks, Book book) {
        int insertPosition = -1;

        int nullPosition = -1;
        int bookCount = localBooks.size();
        for (int i = 0; i < bookCount; ++i) {
            nullPosition = i;
            if (localBooks.get(i).getType().equals("null")) {
                break;
            }
        }

        // False only for an empty list; the method then returns -1 and changes nothing.
        if (nullPosition > -1 && nullPosition < bookCount) {
            // if no null book in last page, it need new page
            if (nullPosition == bookCount - 1 && !localBooks.get(nullPosition).getType().equals("null")) {
                for (int index = 0; index < Constant.SHELF_BOOK_NUMBER; ++index) {
                    LocalBook nullBook = addNullBook(index + bookCount);
                    localBooks.add(nullBook);
                    insertBook(context, contentResolver, nullBook);
                }
                insertPosition = nullPosition + 1;
                transformNullToDownload(context, contentResolver, localBooks, insertPosition, book);
            } else {
                insertPosition = nullPosition;
                transformNullToDownload(context, contentResolver, localBooks, insertPosition, book);
            }
        }

        return insertPosition;
    }

    /**
     * Returns the index of the first empty slot without filling it, and appends and stores a new
     * page when none is free. On an empty list it returns -1.
     */
    public static synchronized int getDownloadPos(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks) {
        int pos = -1;
        int nullPosition = -1;

        int bookCount = localBooks.size();
        for (int i = 0; i < bookCount; ++i) {
            nullPosition = i;
            if (localBooks.get(i).getType().equals("null")) {
                break;
            }
        }

        if (nullPosition > -1 && nullPosition < bookCount) {
            // if no null book in last page, need new page
            if (nullPosition == bookCount - 1 && !localBooks.get(nullPosition).getType().equals("null")) {
                for (int index = 0; index < Constant.SHELF_BOOK_NUMBER; ++index) {
                    LocalBook nullBook = addNullBook(index + bookCount);
                    localBooks.add(nullBook);
                    insertBook(context, contentResolver, nullBook);
                }
                pos = nullPosition + 1;
            } else {
                pos = nullPosition;
            }
        }

        return pos;
    }

    /**
     * Returns the slot just after the last filled one, where a download can be appended. The list
     * must not be empty, because the first step reads its last element.
     */
    public static synchronized int getLastDownloadPos(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks) {
        int lastDownloadPos = localBooks.size();
        if (localBooks.get(lastDownloadPos - 1).getType().equals("null")) {
            // Scans back to the first "null" slot that follows a non-null one. Example: books at 0
            // to 4 and placeholders at 5 to 11 give 5. If every slot is empty the scan reaches i =
            // 0 and returns 0.
            for (int i = lastDownloadPos - 1; i >= 0; --i) {
                if (i <= 0) {
                    lastDownloadPos = 0;
                    break;
                } else if (localBooks.get(i).getType().equals("null") &&
                        !localBooks.get(i - 1).getType().equals("null")) {
                    lastDownloadPos = i;
                    break;
                }
                // Set on every step that finds no boundary; a later step either overwrites it or
                // the loop ends at i = 0, which sets 0.
                lastDownloadPos = -1;
            }
        } else {
            // With the last slot filled, a new page is appended only while the list has fewer than
            // 135 entries. The returned old size is then the index of the first new placeholder.
            // Otherwise the result is -1 and nothing is added.
            if (lastDownloadPos < 135) {
                for (int index = 0; index < Constant.SHELF_BOOK_NUMBER; ++index) {
                    LocalBook nullBook = addNullBook(index + lastDownloadPos);
                    localBooks.add(nullBook);
                    insertBook(context, contentResolver, nullBook);
                }
            } else {
                lastDownloadPos = -1;
            }
        }

        return lastDownloadPos;
    }

    /**
     * Turns the placeholder at pos into a waiting download of the given book, in the list and in
     * its table row.
     */
    public static void transformNullToDownload(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks, int pos, Book book) {
        int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.high_resolution_item_width);
        int imageHeight = context.getResources().getDimensionPixelSize(R.dimen.high_resolution_item_height);

        // Changes the object that is in the list, so an adapter holding the same list shows the
        // change at once.
        LocalBook localBook = localBooks.get(pos);
        localBook.setProductID(book.getProductID());
        localBook.setJsonContent(book.getJsonContent());
        localBook.setForeground(R.drawable.book_item_download_wait);
        localBook.setShowProgressBar(true);
        localBook.setShowProgressText(true);
        // Order is set to pos because the update below finds the row by book_order. If the stored
        // orders do not match the list indices, a different row is changed.
        localBook.setOrder(pos);
        localBook.setShowCheckBox(false);
        localBook.setSelected(false);
        localBook.setType("download");
        localBook.setDownloadStatus("wait");

        // The cover file name is the image name from the book's image path plus the item size.
        // Example: a width of 200 and a height of 300 give FILE_DIR_BOOK_IMG + name +
        // ".200x300.auto.jpg".
        String bookImagePath = StringUtils.getNameFromPath(book.getImage());
        localBook.setImageDir(Constant.FILE_DIR_BOOK_IMG + bookImagePath + "."
                + imageWidth + "x" + imageHeight + ".auto.jpg");
        try {
            // Fills the remaining fields from the JSON just copied from the book. A parse error is
            // only printed, so the download still proceeds with the fields set above.
            localBook.readFromJSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ContentValues cV = localBook.generateContentValues();
        String where = "book_order=?";
        String[] whereArgs = new String[]{String.valueOf(localBook.getOrder())};
        contentResolver.update(getUri(context), cV, where, whereArgs);
    }

    /**
     * Builds a finished shelf book for the given book without storing it. Its reading position
     * comes from the cloud list.
     */
    public static LocalBook transformToLocalBook(Context context, Book book, ArrayList<HashMap<String, Object>> cloudBooks) {
        int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.high_resolution_item_width);
        int imageHeight = context.getResources().getDimensionPixelSize(R.dimen.high_resolution_item_height);

        LocalBook localBook = new LocalBook();
        localBook.setProductID(book.getProductID());
        localBook.setJsonContent(book.getJsonContent());
        localBook.setType("book");
        localBook.setImageDir("transparent.png");
        localBook.setForeground(R.drawable.book_item_null);
        localBook.setShowCheckBox(false);
        localBook.setSelected(false);
        localBook.setShowProgressBar(false);
        localBook.setShowProgressText(false);
        localBook.setDownloadStatus("done");
        localBook.setSpecialPosition(Constant.BOOK_POSITION_NORMAL);
        localBook.setReadProgress("");
        localBook.setReadProgressText("");

        String currentProductID = book.getProductID();
        int currentFormatType = book.getFormatType();
        // Only format 0 (a .txt file) and format 3 (a folder under the comic directory) get a book
        // path. Any other format leaves bookDir unset.
        if (currentFormatType == 0) {
            localBook.setBookDir(Constant.FILE_DIR_BOOK_TXT + currentProductID + ".txt");
        } else if (currentFormatType == 3) {
            localBook.setBookDir(Constant.FILE_DIR_BOOK_COMIC + currentProductID + "/");
        }

        String bookImagePath = StringUtils.getNameFromPath(book.getImage());
        localBook.setImageDir(Constant.FILE_DIR_BOOK_IMG + bookImagePath + "."
                + imageWidth + "x" + imageHeight + ".auto.jpg");

        // A null progress means the cloud list has no entry, and reading starts at 0. A value that
        // is not a whole number makes Integer.valueOf throw NumberFormatException.
        String progress = CloudSync.getProgress(localBook, cloudBooks);
        if (progress == null) {
            localBook.setReadWords(0);
        } else {
            localBook.setReadWords(Integer.valueOf(progress));
        }

        return localBook;
    }

    /**
     * Marks the download at pos as finished: it clears the progress display, sets the file path
     * from the format type, stores the reading position and writes the row. The row is matched by
     * productid rather than by order.
     */
    public static void transformDownloadToBook(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks, int pos, Book book, String progress) {
        LocalBook localBook = localBooks.get(pos);
        localBook.setForeground(R.drawable.book_item_null);
        localBook.setShowProgressBar(false);
        localBook.setShowProgressText(false);
        localBook.setType("book");
        localBook.setDownloadStatus("done");

        localBook.setReadProgress("");
        localBook.setReadProgressText("");

        int currentFormatType = book.getFormatType();
        String currentProductID = book.getProductID();
        if (currentFormatType == 0) {
            localBook.setBookDir(Constant.FILE_DIR_BOOK_TXT + currentProductID + ".txt");
        } else if (currentFormatType == 3) {
            localBook.setBookDir(Constant.FILE_DIR_BOOK_COMIC + currentProductID + "/");
        }

        if (progress == null) {
            localBook.setReadWords(0);
        } else {
            localBook.setReadWords(Integer.valueOf(progress));
        }

        ContentValues cV = localBook.generateContentValues();
        // Every row with this productid is updated, so a book that sits in two slots has both rows
        // overwritten with this slot's values, order included.
        String where = "productid=?";
        String[] whereArgs = new String[]{localBook.getProductID()};
        contentResolver.update(getUri(context), cV, where, whereArgs);
    }

    /**
     * This and changeForeground below only change the object in memory; a later
     * updateDownloadStatus or updateDb stores the change.
     */
    public static void changeDownloadStatus(ArrayList<LocalBook> localBooks, int pos, String downloadStatus) {
        localBooks.get(pos).setDownloadStatus(downloadStatus);
    }

    public static void changeForeground(ArrayList<LocalBook> localBooks, int pos, int foreground) {
        localBooks.get(pos).setForeground(foreground);
    }

    /**
     * Sets status and foreground on the object and writes the full row, found by productid.
     */
    public static void updateDownloadStatus(Context context, ContentResolver contentResolver, LocalBook localBook, String downloadStatus, int foreground) {
        localBook.setDownloadStatus(downloadStatus);
        localBook.setForeground(foreground);
        ContentValues cV = localBook.generateContentValues();
        String where = "productid=?";
        String[] whereArgs = new String[]{localBook.getProductID()};
        contentResolver.update(getUri(context), cV, where, whereArgs);
    }

    /**
     * Replaces the whole table with the list: it deletes every row, then inserts one row per slot
     * in list order. Each insert is a separate resolver call.
     */
    public static void updateDb(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks) {
        Uri uri = getUri(context);
        contentResolver.delete(uri, null, null);

        int bookCount = localBooks.size();
        for (int i = 0; i < bookCount; ++i) {
            LocalBook localBook = localBooks.get(i);
            ContentValues cV = localBook.generateContentValues();
            // The stored checkbox flag is always false, whatever the slot shows, so a reloaded
            // shelf starts with no checkboxes shown.
            cV.put("book_show_checkbox", false);
            contentResolver.insert(uri, cV);
        }
    }

    /**
     * Same rewrite as above, but on a directly opened database, with the delete and all inserts in
     * one transaction. Both the database and the helper are closed before returning.
     */
    public static void updateDb(Context context, ArrayList<LocalBook> localBooks) {
        BookDatabaseHelper dbHelper = new BookDatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String table = getTable(context);
        int bookCount = localBooks.size();

        database.beginTransaction();
        database.delete(table, null, null);
        for (int i = 0; i < bookCount; ++i) {
            LocalBook localBook = localBooks.get(i);
            ContentValues cV = localBook.generateContentValues();
            cV.put("book_show_checkbox", false);
            database.insert(table, null, cV);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        dbHelper.close();
    }

    /**
     * Deletes every row behind the given URI.
     */
    public static void clearTable(ContentResolver contentResolver, Uri tableUri) {
        contentResolver.delete(tableUri, null, null);
    }

    /**
     * Pauses, in memory only, every download whose status is "start", and gives it the start icon
     * so the user can resume it.
     */
    public static void pauseDownload(ArrayList<LocalBook> localBooks) {
        for (LocalBook dl : localBooks) {
            if (dl.getDownloadStatus().equals("start")) {
                dl.setDownloadStatus("pause");
                dl.setForeground(R.drawable.book_item_download_start);
            }
        }
    }

    /**
     * Removes each book's file or folder, its .zip archive, and its bookmarks. The zip path
     * depends on format type: 3 for comic, any other in the text folder, where it is downloaded.
     */
    public static void deleteBook(ContentResolver contentResolver, ArrayList<LocalBook> deleteBooks) {
        // The zip path is rebuilt for each book; it is never carried over from the one before.
        File zipFile = null;
        for (LocalBook book : deleteBooks) {
            File file = new File(book.getBookDir());
            int formatType = book.getFormatType();
            String productID = book.getProductID();
            // Any format other than 3 looks for the zip in the text folder. A comic keeps its zip
            // inside its own folder, named after the product id.
            if (formatType != 3) {
                zipFile = new File(Constant.FILE_DIR_BOOK_TXT, productID + ".zip");
            } else {
                zipFile = new File(Constant.FILE_DIR_BOOK_COMIC + productID + "/", productID + ".zip");
            }
            if (file.exists()) {
                // a comic's bookDir is a folder: its page images go first
                File[] pages = file.listFiles();
                if (pages != null) {
                    for (File page : pages) {
                        page.delete();
                    }
                }
                file.delete();
            }
            if (zipFile.exists()) {
                zipFile.delete();
            }
            // Deletes the book's bookmarks by product id and format type, matching
            // deleteBookMark's filter on book_id and type.
            BookUtils.deleteBookMark(contentResolver, BookContentProvider.BookMarksDbHelper.getUri(), productID, book.getFormatType());
        }
    }

    /**
     * Removes the bookmarks whose book_id and type both match. The format builds the filter
     * "book_id = ? and type = ?".
     */
    public static void deleteBookMark(ContentResolver contentResolver, Uri tableUri, String bookId, int bookType) {
        String where = String.format("%s%s%s%s", "book_id", " = ? and ", "type", " = ?");
        String[] whereArgs = {bookId, String.valueOf(bookType)};
        contentResolver.delete(tableUri, where, whereArgs);
    }

    /**
     * Numbers the slots of every full page by their list index, then marks the first and last
     * finished book on each page. Slots after the last full page are neither numbered nor marked.
     */
    public static void markPositions(ArrayList<LocalBook> localBooks) {
        final int bookSize = localBooks.size();
        // Integer division skips a partial page: with 6 slots per page, 14 slots give 2 pages and
        // slots 12 and 13 are left alone.
        int pageCount = bookSize / Constant.SHELF_BOOK_NUMBER;
        for (int i = 0; i < pageCount; ++i) {
            int bookCount = 0;
            for (int k = 0; k < Constant.SHELF_BOOK_NUMBER; ++k) {
                int index = i * Constant.SHELF_BOOK_NUMBER + k;
                LocalBook book = localBooks.get(index);
                book.setOrder(index);
                if (book.getType().equals("book")) {
                    ++bookCount;
                }
            }
            // A page with no finished books keeps its old markers.
            if (bookCount == 0) {
                continue;
            }

            // A single book is both first and last. Two books get FIRST and LAST. Otherwise, for
            // books in slots 1, 3 and 4, slot 1 gets FIRST, slot 3 gets NORMAL and slot 4 gets
            // LAST.
            if (bookCount == 1) {
                for (int k = 0; k < Constant.SHELF_BOOK_NUMBER; ++k) {
                    int index = i * Constant.SHELF_BOOK_NUMBER + k;
                    LocalBook book = localBooks.get(index);
                    if (book.getType().equals("book")) {
                        localBooks.get(index).setSpecialPosition(Constant.BOOK_POSITION_FIRST_AND_LAST);
                        break;
                    }
                }
            } else if (bookCount == 2) {
                int j = 0;
                for (int k = 0; k < Constant.SHELF_BOOK_NUMBER; ++k) {
                    int index = i * Constant.SHELF_BOOK_NUMBER + k;
                    LocalBook book = localBooks.get(index);
                    if (book.getType().equals("book")) {
                        ++j;
                        if (j == 1) {
                            localBooks.get(index).setSpecialPosition(Constant.BOOK_POSITION_FIRST);
                        }
                        if (j == 2) {
                            localBooks.get(index).setSpecialPosition(Constant.BOOK_POSITION_LAST);
                            break;
                        }
                    }
                }
            } else {
                int j = 0;
                for (int k = 0; k < Constant.SHELF_BOOK_NUMBER; ++k) {
                    int index = i * Constant.SHELF_BOOK_NUMBER + k;
                    LocalBook book = localBooks.get(index);
                    if (book.getType().equals("book")) {
                        ++j;
                        if (j == 1) {
                            localBooks.get(index).setSpecialPosition(Constant.BOOK_POSITION_FIRST);
                        } else if (j == bookCount) {
                            localBooks.get(index).setSpecialPosition(Constant.BOOK_POSITION_LAST);
                            break;
                        } else {
                            localBooks.get(index).setSpecialPosition(Constant.BOOK_POSITION_NORMAL);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets every slot to NORMAL, so no page-edge markers remain; searchBook uses it because its
     * results are not laid out by page.
     */
    public static void removeFirstPosition(ArrayList<LocalBook> localBooks) {
        int bookSize = localBooks.size();
        for (int i = 0; i < bookSize; ++i) {
            localBooks.get(i).setSpecialPosition(Constant.BOOK_POSITION_NORMAL);
        }
    }

    /**
     * Deletes every empty slot from the list in place and returns the same list. It walks
     * backwards so that removing an item does not shift the indices still to be visited.
     */
    public static ArrayList<LocalBook> removeNullBook(ArrayList<LocalBook> localBooks) {
        String nullBook = "null";
        int bookCount = localBooks.size();
        for (int i = bookCount - 1; i >= 0; --i) {
            LocalBook book = localBooks.get(i);
            if (book.getType().equals(nullBook)) {
                localBooks.remove(i);
            }
        }
        return localBooks;
    }

    /**
     * Keeps only finished books: it walks backwards, removes empty and downloading slots, and
     * fills each remaining book's fields from its JSON. Parse errors are printed and the book is
     * kept.
     */
    public static ArrayList<LocalBook> removeSpecialBook(ArrayList<LocalBook> localBooks) {
        String nullBook = "null";
        String downloadBook = "download";
        int bookCount = localBooks.size();
        for (int i = bookCount - 1; i >= 0; --i) {
            LocalBook book = localBooks.get(i);
            String type = book.getType();
            if (type.equals(nullBook) ||
                    type.equals(downloadBook)) {
                localBooks.remove(i);
            }
            // Reads the type again from the same object, so a slot just removed above is never
            // parsed.
            if (book.getType().equals("book")) {
                try {
                    book.readFromJSONObject();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return localBooks;
    }

    /**
     * Drops each page whose slots are all empty, working from the last page to the first. The
     * first page is kept when it is the only one left, so the shelf never becomes empty.
     */
    public static void updatePages(ArrayList<LocalBook> localBooks) {
        int pageCount = localBooks.size() / Constant.SHELF_BOOK_NUMBER;
        // Going backwards means that removing a page only shifts pages already checked.
        for (int i = pageCount - 1; i >= 0; --i) {
            for (int k = i * Constant.SHELF_BOOK_NUMBER; k < (i + 1) * Constant.SHELF_BOOK_NUMBER; ++k) {
                if (localBooks.get(k).getType().equals("null")) {
                    if (k + 1 == (i + 1) * Constant.SHELF_BOOK_NUMBER) {
                        // Skips removing page 0 while the list holds just one page.
                        if (i == 0 && localBooks.size() / Constant.SHELF_BOOK_NUMBER == 1) {
                            continue;
                        }
                        // Removes the page's slots from its last index down to its first, so every
                        // index still to be removed stays valid.
                        for (int j = (i + 1) * Constant.SHELF_BOOK_NUMBER - 1; j >= i * Constant.SHELF_BOOK_NUMBER; --j) {
                            localBooks.remove(j);
                        }
                    }
                } else { //when meet a non-null book, just break;
                    // A page with any non-empty slot is kept; the scan stops at the first one.
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the download whose status is "start", or -1. While scanning, it writes
     * each waiting download's current shelf index into its entry in the wait queue.
     */
    public static int getDownloadPosition(ArrayList<LocalBook> localBooks, LinkedList<Pair<Integer, Book>> waitDownload) {
        int position = -1;
        int totalBookCount = localBooks.size();
        int waitCount = 0;
        int waitProcessSize = waitDownload.size();
        for (int i = 0; i < totalBookCount; ++i) {
            LocalBook book = localBooks.get(i);
            if (book.getType().equals("download")) {
                String downloadStatus = book.getDownloadStatus();
                if (downloadStatus.equals("start")) {
                    position = i;
                    // With an empty wait queue, nothing needs updating, so the first running
                    // download is returned at once.
                    if (waitProcessSize <= 0) {
                        return position;
                    }
                } else if (downloadStatus.equals("wait")) {
                    updatePositionInWaitQueue(waitDownload, book.getProductID(), i);
                    ++waitCount;
                    // Stops early only once every queued entry has been counted and a running
                    // download is already known. Otherwise the scan goes on to the end.
                    if (waitCount == waitProcessSize) {
                        if (position != -1) {
                            return position;
                        }
                    }
                }
            }
        }

        return position;
    }

    /**
     * Pairs cannot be changed, so the entry for the product is replaced by a new pair with the new
     * position. Only the first match is updated.
     */
    private static void updatePositionInWaitQueue(LinkedList<Pair<Integer, Book>> waitDownloads, String productId, int newPosition) {
        int waitCount = waitDownloads.size();
        for (int i = 0; i < waitCount; ++i) {
            Pair<Integer, Book> pair = waitDownloads.get(i);
            if (productId.equals(pair.second.getProductID())) {
                waitDownloads.set(i, new Pair<>(newPosition, pair.second));
                break;
            }
        }
    }

    /**
     * For each full page, from last to first, removes the slots marked true in removeMap and
     * deletes their files and bookmarks. It returns the removed product ids. No shelf table row is
     * changed here.
     */
    public static ArrayList<String> removeBooks(ContentResolver contentResolver, ArrayList<LocalBook> localBooks, HashMap<Integer, Boolean> removeMap) {
        ArrayList<LocalBook> removeBook = new ArrayList<>();
        ArrayList<String> removeBookId = new ArrayList<>();

        int pageCount = localBooks.size() / Constant.SHELF_BOOK_NUMBER;
        for (int i = pageCount - 1; i >= 0; --i) {
            removeBook.clear();
            for (int k = i * Constant.SHELF_BOOK_NUMBER; k < (i + 1) * Constant.SHELF_BOOK_NUMBER; ++k) {
                // Every index of every full page must have an entry: a missing key unboxes null
                // and throws.
                if (removeMap.get(k)) {
                    removeBook.add(localBooks.get(k));
                    removeBookId.add(localBooks.get(k).getProductID());
                }
            }

            if (!removeBook.isEmpty()) {
                for (LocalBook book : removeBook) {
                    // Removes the first element equal to the book. A placeholder is then inserted
                    // at the page's last index, so the page keeps its size and later pages do not
                    // shift.
                    localBooks.remove(book);
                    // The placeholder's order is the page's last index; markPositions renumbers
                    // the slots when the list is next loaded.
                    localBooks.add((i + 1) * Constant.SHELF_BOOK_NUMBER - 1, addNullBook((i + 1) * Constant.SHELF_BOOK_NUMBER - 1));
                }
                // the list is cleared for every page, so delete this page's files now
                deleteBook(contentResolver, removeBook);
            }
        }

        return removeBookId;
    }

    /**
     * Checks the files behind every slot. A missing cover is replaced by the default cover, in
     * memory and in the table. A book whose file is gone, or a download whose zip is gone, is
     * removed through removeBooks.
     */
    public static void checkLocalBooks(Context context, ContentResolver contentResolver, ArrayList<LocalBook> localBooks) {
        HashMap<Integer, Boolean> removeMap = new HashMap<>();
        File zipFile = null;
        int bookSize = localBooks.size();
        // Every index gets an entry, true or false, which is what removeBooks needs.
        for (int i = 0; i < bookSize; ++i) {
            LocalBook book = localBooks.get(i);
            int formatType = book.getFormatType();
            String bookType = book.getType();
            String imageDir = book.getImageDir();
            String productID = book.getProductID();
            File file = new File(book.getBookDir());

            if (formatType != 3) {
                zipFile = new File(Constant.FILE_DIR_BOOK_TXT + productID + ".zip");
            } else {
                zipFile = new File(Constant.FILE_DIR_BOOK_COMIC + book.getProductID() + "/" + productID + ".zip");
            }

            // Only books and downloads have covers to check; placeholders keep "transparent.png".
            if (bookType.equals("book") || bookType.equals("download")) {
                File iconFile = new File(imageDir);
                if (iconFile == null || !iconFile.exists()) {
                    book.setImageDir("simple_default_cover.png");
                    String where = "productid=?";
                    String[] whereArgs = new String[]{book.getProductID()};
                    ContentValues cV = new ContentValues();
                    cV.put("book_image_dir", "simple_default_cover.png");
                    contentResolver.update(getUri(context), cV, where, whereArgs);
                }
            }

            // A download is checked by its zip, since it has no finished book file yet. A
            // placeholder always maps to false.
            if (bookType.equals("book") && !file.exists()) {
                removeMap.put(i, true);
            } else if (bookType.equals("download") && !zipFile.exists()) {
                removeMap.put(i, true);
            } else {
                removeMap.put(i, false);
            }
        }

        // Empty only when the list is empty.
        if (!removeMap.isEmpty()) {
            removeBooks(contentResolver, localBooks, removeMap);
        }
    }

    /**
     * Searches the current table by name or author with SQL LIKE. A "%" or "_" in the keyword also
     * acts as a wildcard. Page markers are cleared in the results.
     */
    public static ArrayList<LocalBook> searchBook(Context context, ContentResolver contentResolver, String keyWord) {
        ArrayList<LocalBook> localBooks = new ArrayList<>();

        String selection = "name like ? or author like ?";
        String[] selectionArgs = new String[]{"%" + keyWord + "%", "%" + keyWord + "%"};
        Cursor cursor = contentResolver.query(getUri(context), null, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            LocalBook localBook = new LocalBook();
            localBook.readFromCursor(cursor);
            localBooks.add(localBook);
        }
        cursor.close();

        removeFirstPosition(localBooks);
        return localBooks;
    }

    /**
     * Filters a list already in memory by a plain substring match on name or author. Only the
     * leading run of finished books is searched. It returns null for a null or empty input, and an
     * empty list when nothing matches.
     */
    public static ArrayList<LocalBook> searchBook(ArrayList<LocalBook> localBooks, String keyWord) {
        ArrayList<LocalBook> filterLocalBooks = null;
        if (localBooks != null && localBooks.size() > 0) {
            filterLocalBooks = new ArrayList<>();
            for (LocalBook localBook : localBooks) {
                // Name and author are read from the JSON first. A book whose JSON fails to parse
                // is skipped rather than matched.
                if (localBook.getType().equals("book")) {
                    try {
                        localBook.readFromJSONObject();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (localBook.getName().contains(keyWord) || localBook.getAuthor().contains(keyWord)) {
                        filterLocalBooks.add(localBook);
                    }
                } else {
                    // The scan stops at the first slot that is not a finished book, so books after
                    // a placeholder or download are never checked.
                    break;
                }
            }
        }

        return filterLocalBooks;
    }

    /**
     * Replaces the contents of originalBooks in place, so anything holding that list, such as an
     * adapter, sees the filtered books. A null or empty filter leaves the list unchanged.
     */
    public static void updateDataList(ArrayList<LocalBook> originalBooks, ArrayList<LocalBook> filterLocalBooks) {
        if (filterLocalBooks == null || filterLocalBooks.size() == 0)
            return;

        // Removing the list from itself empties it.
        originalBooks.removeAll(originalBooks);
        for (LocalBook localBook : filterLocalBooks)
            originalBooks.add(localBook);
    }

    /**
     * Formats a stored progress string of the form percent, then "%", then chapter name. Example:
     * "12.5%Chapter 3" becomes "[12.5%] Chapter 3". Null or empty input gives "[0.0%]".
     */
    public static String getReadProgress(String readProgress) {
        String progress;
        if (readProgress == null || readProgress.equals("")) {
            progress = "[0.0%]";
        } else {
            int index = readProgress.indexOf("%");
            String percent;
            // Without a "%", the percent defaults to 0.0%. Because index is -1, substring(index +
            // 1) then keeps the whole string as the chapter name.
            if (index == -1) {
                percent = "0.0%";
            } else {
                percent = readProgress.substring(0, index + 1);
            }
            String chapterName = readProgress.substring(index + 1);

            StringBuilder sb = new StringBuilder();
            sb.append("[").append(percent).append("]").append(" ").append(chapterName);

            // Results of 35 characters or more are cut to their first 35 characters, and "..." is
            // appended.
            if (sb.length() >= 35) {
                progress = sb.substring(0, 35) + "...";
            } else {
                progress = sb.toString();
            }
        }
        return progress;
    }
}
