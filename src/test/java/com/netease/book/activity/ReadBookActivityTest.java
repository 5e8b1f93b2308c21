/*
 * Drives the reader end to end on a fixed 320 by 480 dp xhdpi screen with native graphics, so page
 * layout and line fitting are actually computed. Each test builds a shelf holding the guide book
 * and book 1001, then opens a slot and acts on the page turner with touches, the menu key, popups
 * and broadcasts. The text of 1001 is copied from the stub data into the book directory, and its
 * shelf row is made with the same download-then-finish steps the app uses. Page contents are
 * compared with the source text after flattening, so the checks hold wherever lines break.
 * Bookmarks are read straight from the content provider to see what was stored.
 */
package com.netease.book.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.book.view.PageTurner;
import com.netease.book.view.SlideGridView;
import com.netease.util.activity.BaseActivity;
import com.netease.util.app.BaseApplication;
import com.netease.util.view.menu.MenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/** Reading a text book from the shelf: the guide book and 1001 as a finished download leaves it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
public class ReadBookActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Full text of 1001 as read from the stub data; shelfWith1001 sets it and textFrom reads it,
     * so a test must build the shelf before making any text comparison.
     */
    private String text;

    /** The first-run shelf, then 1001 downloaded onto it (its txt and its shelf row), shown again. */
    private LocalShelfActivity shelfWith1001(String... extraSections) throws Exception {
        // The shelf is shown once so that the first-run shelf exists; 1001 is added behind it,
        // which is why pos must come out as 1.
        Robolectric.buildActivity(LocalShelfActivity.class).setup();
        // Paths are relative to the working directory the tests run in.
        text = new String(Files.readAllBytes(Paths.get("stubs/server/data/books/1001.txt")), UTF_8);
        Files.write(Paths.get(Constant.FILE_DIR_BOOK_TXT + "1001.txt"), text.getBytes(UTF_8));
        // The first element of books.json is used as the metadata of 1001.
        JSONObject json = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/books.json")), UTF_8))
                .getJSONObject(0);
        // Each extra name becomes a section with id "x" whose heading the text does not contain;
        // the table of contents test uses one of these to jump to a section that is missing from
        // the text.
        for (String name : extraSections) {
            json.getJSONArray("section").put(new JSONObject().put("sectionid", "x").put("sectionname", name));
        }
        Book book = new Book();
        book.readFromJSONObject(json);
        ArrayList<LocalBook> shelf = BookUtils.getBookList(app, resolver);
        // addDownload appends a download row and returns its position; transformDownloadToBook
        // then turns that row into a finished book, as a completed download would.
        int pos = BookUtils.addDownload(app, resolver, shelf, book);
        BookUtils.transformDownloadToBook(app, resolver, shelf, pos, book, null);
        assertEquals(1, pos);
        // A fresh shelf activity is built so that it reads the rows just written rather than the
        // ones shown before.
        return Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
    }

    /**
     * Clicks the shelf slot, using the slot as the row id too, and builds the reader from the
     * intent the shelf started; slot 0 is the guide book and slot 1 is 1001.
     */
    private static ActivityController<ReadBookActivity> open(LocalShelfActivity shelf, int slot) {
        ((SlideGridView) shelf.findViewById(R.id.gride)).performItemClick(null, slot, slot);
        return Robolectric.buildActivity(ReadBookActivity.class, shadowOf(shelf).getNextStartedActivity()).setup();
    }

    private static View page(ReadBookActivity r) {
        // Only the page the turner is currently showing is inspected, so the helpers below read
        // the visible title, section and progress.
        return ((PageTurner) r.findViewById(R.id.main_page_widget)).getCurrentPage();
    }

    private static String shown(ReadBookActivity r, int id) {
        return ((TextView) page(r).findViewById(id)).getText().toString();
    }

    /** The text from offset begin as a page shows it: without "###" and line breaks. */
    private String textFrom(int begin) {
        return flat(text.substring(begin).replace("###", ""));
    }

    private static String flat(String s) {
        // Both newlines and spaces are removed, so texts compare equal wherever the page broke its
        // lines.
        return s.replace("\n", "").replace(" ", "");
    }

    /** The page's lines are the factory's lines, and they fit the page. */
    private static void assertFits(ReadBookActivity r) {
        TextView page = page(r).findViewById(R.id.book_page);
        // Splitting with limit -1 keeps trailing empty strings, so a text that ends in a newline
        // still counts its empty last line; equal counts mean the view wrapped none of the lines
        // it was given.
        assertEquals(page.getText().toString().split("\n", -1).length, page.getLineCount());
        // The laid-out text must fit in the view's height minus its vertical padding; for a 400
        // pixel view with 10 pixels of padding on each side, the layout may be at most 380 pixels
        // tall.
        assertTrue(page.getLayout().getHeight() <= page.getHeight() - page.getPaddingTop() - page.getPaddingBottom());
    }

    /** A tap in the right (next) or left (previous) edge band, then the turn animation to its end. */
    private static void tap(ReadBookActivity r, boolean next) {
        PageTurner t = r.findViewById(R.id.main_page_widget);
        // Five pixels in from the edge keeps the touch inside the edge band, at the vertical
        // middle of the turner.
        int x = next ? t.getWidth() - 5 : 5;
        long now = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, t.getHeight() / 2, 0));
        // The up event comes 50 ms after the down at the same point, with no move in between.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, t.getHeight() / 2, 0));
        // Idling the main looper for a second lets the turn animation run through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888));
        t.draw(canvas); // the last frame of the turn
        t.draw(canvas); // the turn ends
        // Idles again so that work posted when the turn ends has run before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag from an edge band towards the middle (a turn the reader refuses at either end). */
    private static void drag(ReadBookActivity r, boolean next) {
        PageTurner t = r.findViewById(R.id.main_page_widget);
        // The y coordinate is 5 pixels above the bottom edge, so the touch starts near a lower
        // corner.
        int x = next ? t.getWidth() - 5 : 5, y = t.getHeight() - 5;
        long now = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 60 pixel move toward the middle makes this a drag rather than a tap.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, next ? x - 60 : x + 60, y, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, next ? x - 60 : x + 60, y, 0));
        // No frames are drawn afterwards, because the turn is refused and the caller only reads
        // the tip and the unchanged page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A slow pull from the right edge band, let go still in its half: the page springs back. */
    private static void pullBack(ReadBookActivity r) {
        PageTurner t = r.findViewById(R.id.main_page_widget);
        int x = t.getWidth() - 5, y = t.getHeight() - 5;
        long now = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        // The same point is sent again 950 ms later, so the pull is slow instead of a quick flick
        // before the release.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        // No looper idling follows, so the spring-back is still running when the caller's next
        // touch arrives.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 1050, MotionEvent.ACTION_UP, x - 60, y, 0));
    }

    /** MENU, then the item: returns the title the open menu showed for it. */
    private static String menu(BaseActivity r, int id) {
        // The MENU key opens the activity's menu, which is then read through getmMenu and cast to
        // MenuBuilder.
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuBuilder menu = (MenuBuilder) r.getmMenu().getMenu();
        MenuItem item = menu.findItem(id);
        // The title is read before the action runs, because an item such as the bookmark item
        // changes its title once it has acted.
        String title = item.getTitle().toString();
        menu.performItemAction(item, 0);
        // Idles so that work the item's action posted has finished before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    private static View popup(ReadBookActivity r) {
        // Latest popup window the app shadow recorded; the reader's tips and its font, brightness
        // and progress panels are all read through it.
        return shadowOf(r.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Counts the mark rows of one book by its id, closing the cursor afterwards.
     */
    private int marks(String bookId) {
        try (Cursor c = resolver.query(BookContentProvider.BookMarksDbHelper.getUri(), null, "book_id=?",
                new String[] {bookId}, null)) {
            return c.getCount();
        }
    }

    /**
     * Writes a mark row straight into the provider with a fixed progress. read_date is the offset
     * as text, so among marks inserted with offsets 100 to 109 the larger offset sorts as newer
     * under "read_date desc"; "109" comes before "100".
     */
    private void insertMark(String bookId, int begin) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookId);
        v.put("mark_begin", begin);
        v.put("book_progress", "9.9%");
        v.put("read_date", String.valueOf(begin));
        v.put("type", 0);
        resolver.insert(BookContentProvider.BookMarksDbHelper.getUri(), v);
    }

    @Test
    public void opensTheGuideBookAndADownloadedBookWithTitleSectionAndPercent() throws Exception {
        LocalShelfActivity shelf = shelfWith1001();
        ActivityController<ReadBookActivity> guide = open(shelf, 0);
        assertEquals("新手指南", shown(guide.get(), R.id.book_title));
        // The guide book opens at its start, and its section name is the same as its title.
        assertTrue(shown(guide.get(), R.id.book_page).startsWith("欢迎使用\n欢迎使用悦读书架。"));
        assertEquals("新手指南", shown(guide.get(), R.id.book_section_name));
        assertEquals("0.0%", shown(guide.get(), R.id.book_read_progress));
        // The guide reader is fully destroyed before 1001 opens, so only one reader is alive at a
        // time.
        guide.pause().stop().destroy();

        ReadBookActivity r = open(shelf, 1).get();
        assertEquals("山居笔记", shown(r, R.id.book_title));
        // The first page of 1001 is a prefix of the whole flattened text.
        assertTrue(textFrom(0).startsWith(flat(shown(r, R.id.book_page))));
        assertEquals("第一章 入山", shown(r, R.id.book_section_name));
        assertEquals("0.0%", shown(r, R.id.book_read_progress));
    }

    @Test
    public void turnsPagesBothWaysWithTipsAtTheFirstAndTheLastPage() throws Exception {
        ReadBookActivity r = open(shelfWith1001(), 1).get();
        String first = shown(r, R.id.book_page);
        // Dragging backward on the first page is refused: a tip is shown and the page stays the
        // same.
        drag(r, false);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertEquals("已经是第一页了", ((TextView) tip.getContentView().findViewById(R.id.progress_percentage)).getText());
        assertTrue(tip.getContentView().isAttachedToWindow());
        assertEquals(first, shown(r, R.id.book_page));
        // the tip goes by itself after a second
        Screens.waitUntil(() -> !tip.getContentView().isAttachedToWindow());

        // The fit is checked only after the tip has gone.
        assertFits(r);
        pullBack(r);
        tap(r, true); // touched while the page springs back: one page on, not two
        String second = shown(r, R.id.book_page);
        assertNotEquals(first, second);
        // The first two pages together form a prefix of the text, so no text was skipped or shown
        // twice.
        assertTrue(textFrom(0).startsWith(flat(first + second)));
        tap(r, false);
        assertEquals(first, shown(r, R.id.book_page));

        // Pages are collected until the progress reads 100.0%, with at most 20 turns, and each
        // page must still fit after its turn.
        String read = "";
        for (int i = 0; i < 20 && !"100.0%".equals(shown(r, R.id.book_read_progress)); i++) {
            read += shown(r, R.id.book_page);
            tap(r, true);
            assertFits(r);
        }
        String last = shown(r, R.id.book_page);
        // The collected pages plus the last one give back the whole flattened text, so nothing is
        // lost or doubled between pages.
        assertEquals(textFrom(0), flat(read + last));
        // A forward drag on the last page is refused with its own tip, and the page stays the
        // same.
        drag(r, true);
        assertEquals("已经是最后一页了", ((TextView) popup(r).findViewById(R.id.progress_percentage)).getText());
        assertEquals(last, shown(r, R.id.book_page));
    }

    @Test
    public void jumpsByPercentWithTheProgressBar() throws Exception {
        ReadBookActivity r = open(shelfWith1001(), 1).get();
        menu(r, ReadBookActivity.MENU_PROGRESS);
        SeekBar bar = popup(r).findViewById(R.id.seekbar_progress);
        // The listener is called directly around setProgress, so start and stop tracking bracket
        // the change the way a user's drag would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        // While tracking, the popup shows the percent as it changes.
        assertEquals("当前进度：50%", ((TextView) popup(r).findViewById(R.id.progress_percentage)).getText());
        drag.onStopTrackingTouch(bar);

        // Releasing at 50 jumps to half the text's length; for a 10,000 character text that is
        // offset 5,000, and the page shown is a prefix of the text from there.
        int begin = text.length() / 2;
        assertTrue(textFrom(begin).startsWith(flat(shown(r, R.id.book_page))));
        assertEquals("第二章 听雨", shown(r, R.id.book_section_name));
        assertEquals("50.0%", shown(r, R.id.book_read_progress));

        // a progress sent to the reader jumps to that percent
        r.sendBroadcast(new Intent(ReadBookActivity.INTENT_FILTER_CATEGORY).putExtra("book_progress", 25));
        // Idling delivers the broadcast on the main looper before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A progress of 25 lands at a quarter of the text's length.
        assertTrue(textFrom(text.length() / 4).startsWith(flat(shown(r, R.id.book_page))));
    }

    @Test
    public void aBookWhoseFileIsGoneClosesTheReader() throws Exception {
        LocalShelfActivity shelf = shelfWith1001();
        // The file is deleted after the shelf row exists, so the shelf still offers a book whose
        // text is gone.
        Files.delete(Paths.get(Constant.FILE_DIR_BOOK_TXT + "1001.txt"));
        ActivityController<ReadBookActivity> c = open(shelf, 1);
        // The reader finishes at once and shows the not-found message.
        assertTrue(c.get().isFinishing());
        assertEquals(app.getString(R.string.not_find_book), ShadowToast.getTextOfLatestToast());
        // stopping saves no progress for the unopened book, and the app's worker lives on
        c.pause().stop().destroy();
        // The latch only counts down if the app's executor still runs tasks; the five second
        // timeout bounds the wait.
        java.util.concurrent.CountDownLatch worked = new java.util.concurrent.CountDownLatch(1);
        ((BaseApplication) app).postExe(worked::countDown);
        assertTrue(worked.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void aBookWithoutSectionsListsAnEmptyTableOfContents() {
        // A book whose JSON has a product id but no section array.
        LocalBook book = new LocalBook();
        book.setJsonContent("{\"productid\":\"t1\"}");
        Intent toc = new Intent(app, BookCategoryActivity.class).putExtra("type", 0).putExtra("parcelable_data_item", book);
        ListView rows = Robolectric.buildActivity(BookCategoryActivity.class, toc).setup().get()
                .findViewById(R.id.bookcategory_listview);
        // Every row counted is a footer, so no section rows were made.
        assertEquals(rows.getFooterViewsCount(), rows.getCount());
    }

    @Test
    public void fontBrightnessAndNightModeAreKeptForTheNextOpen() throws Exception {
        LocalShelfActivity shelf = shelfWith1001();
        ActivityController<ReadBookActivity> c = open(shelf, 1);
        ReadBookActivity r = c.get();
        // The page starts at the default text size of 25.
        assertEquals(25f, ((TextView) page(r).findViewById(R.id.book_page)).getTextSize(), 0.01);
        float bright = r.getWindow().getAttributes().screenBrightness;

        menu(r, ReadBookActivity.MENU_FONT);
        popup(r).findViewById(R.id.font_increase).performClick();
        // One press of font increase adds 5, taking the size from 25 to 30.
        assertEquals(30f, ((TextView) page(r).findViewById(R.id.book_page)).getTextSize(), 0.01);
        menu(r, ReadBookActivity.MENU_BRIGHT);
        popup(r).findViewById(R.id.bright_decrease).performClick();
        // One brightness decrease lowers it by 51/255, a fifth of the full range; starting from
        // 0.6 it becomes 0.4.
        assertEquals(bright - 51 / 255f, r.getWindow().getAttributes().screenBrightness, 0.01);
        // The title read before acting names the mode the item switches to, so "夜间模式" here and
        // "白天模式" after reopening in night mode.
        assertEquals("夜间模式", menu(r, ReadBookActivity.MENU_READ_MODEL));
        int night = r.getResources().getColor(R.color.text_night);
        assertEquals(night, ((TextView) page(r).findViewById(R.id.book_page)).getCurrentTextColor());
        // In night mode the background strip is hidden.
        assertEquals(View.GONE, r.findViewById(R.id.main_bg_strip).getVisibility());
        // The reader is destroyed so that the next open must read these settings from storage.
        c.pause().stop().destroy();

        r = open(shelf, 1).get();
        assertEquals(30f, ((TextView) page(r).findViewById(R.id.book_page)).getTextSize(), 0.01);
        assertEquals(bright - 51 / 255f, r.getWindow().getAttributes().screenBrightness, 0.01);
        assertEquals(night, ((TextView) page(r).findViewById(R.id.book_page)).getCurrentTextColor());
        assertEquals(night, ((TextView) page(r).findViewById(R.id.book_title)).getCurrentTextColor());
        assertEquals("白天模式", menu(r, ReadBookActivity.MENU_READ_MODEL));
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndRemoved() throws Exception {
        ReadBookActivity r = open(shelfWith1001(), 1).get();
        String first = shown(r, R.id.book_page);
        assertEquals("添加书签", menu(r, ReadBookActivity.MENU_ADD_BOOKMARK));
        assertEquals("已添加书签", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page(r).findViewById(R.id.book_mark_icon).getVisibility());
        // The mark row is written asynchronously, so the test waits for it to appear.
        Screens.waitUntil(() -> marks("1001") == 1);
        tap(r, true);
        String second = shown(r, R.id.book_page), percent = shown(r, R.id.book_read_progress);
        menu(r, ReadBookActivity.MENU_ADD_BOOKMARK);
        Screens.waitUntil(() -> marks("1001") == 2);
        int begin;
        // The newest mark by read_date is the one just added on the second page, and its
        // mark_begin is that page's offset.
        try (Cursor c = resolver.query(BookContentProvider.BookMarksDbHelper.getUri(), new String[] {"mark_begin"},
                "book_id='1001'", null, "read_date desc")) {
            c.moveToFirst();
            begin = c.getInt(0);
        }
        assertTrue(textFrom(begin).startsWith(flat(second)));
        insertMark("1002", begin); // another book's mark at the same offset
        tap(r, false);
        // Turning back shows the first page again, whose mark is not the one just added.
        assertEquals(first, shown(r, R.id.book_page));

        menu(r, ReadBookActivity.MENU_CATALOG_BOOKMARK);
        // The catalog item starts the tab activity; its extras are passed straight to
        // BookMarkActivity, which is built on its own here.
        Intent tabs = shadowOf(r).getNextStartedActivity();
        assertEquals(CategoryAndMarkTabActivity.class.getName(), tabs.getComponent().getClassName());
        BookMarkActivity list = Robolectric.buildActivity(BookMarkActivity.class,
                new Intent(app, BookMarkActivity.class).putExtras(tabs)).setup().get();
        ListView rows = list.findViewById(R.id.bookmark);
        // Only the two marks of 1001 are listed; the 1002 mark at the same offset is left out.
        assertEquals(2, rows.getCount());
        // Row 0 is the newest mark and shows its percent and the start of that page's text.
        assertEquals(percent, ((TextView) rows.getChildAt(0).findViewById(R.id.readPorgress)).getText());
        assertTrue(flat(second).startsWith(flat(((TextView) rows.getChildAt(0).findViewById(R.id.content)).getText().toString())));
        shadowOf(rows).performItemClick(0);
        // Clicking a mark closes the list, and the reader jumps once the main looper idles.
        assertTrue(list.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, shown(r, R.id.book_page));

        // On a marked page the same item's title becomes the delete label, and acting removes only
        // the mark of 1001 at this offset, not the one of 1002.
        assertEquals("删除书签", menu(r, ReadBookActivity.MENU_ADD_BOOKMARK));
        Screens.waitUntil(() -> marks("1001") == 1);
        assertEquals("已删除书签", ShadowToast.getTextOfLatestToast());
        assertEquals(1, marks("1002"));

        list = Robolectric.buildActivity(BookMarkActivity.class, new Intent(app, BookMarkActivity.class).putExtras(tabs))
                .setup().get();
        ListView left = list.findViewById(R.id.bookmark);
        assertEquals(1, left.getCount());
        // The list's delete item clears its remaining mark, the empty view shows, and the mark of
        // 1002 survives.
        menu(list, BookMarkActivity.MENU_DELETE);
        Screens.waitUntil(() -> left.getCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_book_mark).getVisibility());
        assertEquals(1, marks("1002"));
    }

    @Test
    public void theEleventhBookmarkDropsTheOldest() throws Exception {
        ReadBookActivity r = open(shelfWith1001(), 1).get();
        // Ten marks at offsets 100 to 109 are inserted, and since read_date follows the offset,
        // 100 is the oldest.
        for (int i = 0; i < 10; i++) {
            insertMark("1001", 100 + i);
        }
        // Adding a mark at the first page, offset 0, makes eleven rows for 1001.
        menu(r, ReadBookActivity.MENU_ADD_BOOKMARK);
        Screens.waitUntil(() -> {
            try (Cursor c = resolver.query(BookContentProvider.BookMarksDbHelper.getUri(), null,
                    "book_id='1001' and mark_begin=0", null, null)) {
                return c.getCount() == 1;
            }
        });
        // The count is back at ten, and the removed row is the oldest one, at offset 100.
        assertEquals(10, marks("1001"));
        try (Cursor c = resolver.query(BookContentProvider.BookMarksDbHelper.getUri(), null,
                "book_id='1001' and mark_begin=100", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void tableOfContentsMarksTheCurrentSectionAndJumps() throws Exception {
        // Adds a fourth section whose heading the text lacks.
        ReadBookActivity r = open(shelfWith1001("第四章 归来"), 1).get();
        String first = shown(r, R.id.book_page);
        menu(r, ReadBookActivity.MENU_CATALOG_BOOKMARK);
        Intent tabs = shadowOf(r).getNextStartedActivity();
        // The tab intent carries the current section name, which the table of contents uses to
        // mark the current row.
        assertEquals("第一章 入山", tabs.getStringExtra("section_name"));
        BookCategoryActivity toc = Robolectric.buildActivity(BookCategoryActivity.class,
                new Intent(app, BookCategoryActivity.class).putExtras(tabs)).setup().get();
        ListView rows = toc.findViewById(R.id.bookcategory_listview);
        // Row 2 is the third section of the book's list.
        assertEquals("第三章 出山", ((TextView) rows.getChildAt(2).findViewById(R.id.book_category_name)).getText());
        // Only the row of the current section shows the marker.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.book_mark_sign).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.book_mark_sign).getVisibility());
        // Clicking row 2 makes the reader jump to that section's "###" heading in the text.
        shadowOf(rows).performItemClick(2);
        assertTrue(toc.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textFrom(text.indexOf("###第三章 出山")).startsWith(flat(shown(r, R.id.book_page))));
        assertEquals("第三章 出山", shown(r, R.id.book_section_name));

        // a section the text does not hold: the reader goes to the start of the book
        menu(r, ReadBookActivity.MENU_CATALOG_BOOKMARK);
        toc = Robolectric.buildActivity(BookCategoryActivity.class,
                new Intent(app, BookCategoryActivity.class).putExtras(shadowOf(r).getNextStartedActivity())).setup().get();
        rows = toc.findViewById(R.id.bookcategory_listview);
        // After the jump, the marker sits on row 2.
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.book_mark_sign).getVisibility());
        // Row 3 is the extra section that shelfWith1001 added.
        shadowOf(rows).performItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, shown(r, R.id.book_page));
        assertEquals("0.0%", shown(r, R.id.book_read_progress));
    }

    @Test
    public void progressIsSavedOnLeavingAndReopeningResumesThere() throws Exception {
        ActivityController<ReadBookActivity> c = open(shelfWith1001(), 1);
        ReadBookActivity r = c.get();
        // Turning once gives a position past the start, so the saved progress is not zero.
        tap(r, true);
        String content = shown(r, R.id.book_page), percent = shown(r, R.id.book_read_progress),
                section = shown(r, R.id.book_section_name);
        // Destroying the reader triggers the progress save and its broadcast.
        c.pause().stop().destroy();

        // The broadcast is sent asynchronously, so the test waits for it before reading it.
        Screens.waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "action_read_progress".equals(i.getAction())));
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "action_read_progress".equals(i.getAction())).findFirst().get();
        assertEquals("1001", sent.getStringExtra("bid"));
        assertEquals(percent, sent.getStringExtra("book_read_progress"));
        // The text in the broadcast is a prefix of the page that was showing.
        assertTrue(flat(content).startsWith(flat(sent.getStringExtra("book_read_progress_text"))));

        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        // The shelf row in slot 1 holds the same percent and text, and its read word count is the
        // offset where the saved page starts.
        LocalBook row = (LocalBook) ((SlideGridView) shelf.findViewById(R.id.gride)).getAdapter().getItem(1);
        assertEquals(percent, row.getReadProgress());
        assertEquals(sent.getStringExtra("book_read_progress_text"), row.getReadProgressText());
        assertTrue(textFrom(row.getReadWords()).startsWith(flat(content)));
        // Reopening from the shelf resumes on the same page, percent and section.
        r = open(shelf, 1).get();
        assertEquals(content, shown(r, R.id.book_page));
        assertEquals(percent, shown(r, R.id.book_read_progress));
        assertEquals(section, shown(r, R.id.book_section_name));
    }
}
