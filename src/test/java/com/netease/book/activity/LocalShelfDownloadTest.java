/*
 * Download tests for the local shelf. Each test runs against a StubServer that is started before
 * it and closed after it, on cleared files. One test starts a download from the details page,
 * pauses and resumes it by tapping the shelf slot, and checks the unpacked text. Others cover a
 * full nine-book shelf gaining a second page and posting the add to the cloud, a book the server
 * lacks leaving its slot empty, formattype-1 entries being checked in the text folder at start-up,
 * and a half-written zip resuming after one 503 reply. slots reads every adapter item, empty slots
 * included.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.netease.book.R;
import com.netease.book.download.FileService;
import com.netease.book.Screens;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.book.util.Constant;
import com.netease.book.view.SlideGridView;
import com.netease.util.PrefHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LocalShelfDownloadTest {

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

    /**
     * Collects each adapter item as a LocalBook, including empty placeholder slots, in grid order.
     */
    private static List<LocalBook> slots(LocalShelfActivity shelf) {
        SlideGridView grid = shelf.findViewById(R.id.gride);
        List<LocalBook> slots = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            slots.add((LocalBook) grid.getAdapter().getItem(i));
        }
        return slots;
    }

    @Test
    public void detailsDownloadButtonPutsTheBookOnTheShelfAndATapPausesIt() throws Exception {
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        Intent open = new Intent().putExtra("bid", "1001").putExtra("bname", "山居笔记");
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, open).setup().get();
        View download = details.findViewById(R.id.book_download);
        // Waits until the details page has loaded enough to show an enabled download button.
        Screens.waitUntil(() -> download.getVisibility() == View.VISIBLE && download.isEnabled());

        server.delay("/book/free/", 1000); // the tap comes before the first block
        download.performClick();
        ShelfFixture.idle(0);
        SlideGridView grid = shelf.findViewById(R.id.gride);
        // On a freshly opened shelf the new book takes slot 1, as in the other download tests of
        // this file.
        LocalBook slot = slots(shelf).get(1);
        assertEquals("download", slot.getType());
        View slotView = grid.getViewAtPosition(1);
        assertEquals(View.VISIBLE, slotView.findViewById(R.id.download_progress).getVisibility());

        // Tapping a slot whose download is running switches its status to pause.
        ShelfFixture.tap(shelf, slotView);
        assertEquals("pause", slot.getDownloadStatus());
        // Idles and sleeps for two seconds, longer than the 1000 ms server delay, so a download
        // that kept going would have had time to write the text file.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            ShelfFixture.idle(50);
            Thread.sleep(50);
        }
        File txt = new File(Constant.FILE_DIR_BOOK_TXT + "1001.txt");
        assertFalse(txt.exists());
        assertEquals("download", slot.getType());

        // With the delay removed, a second tap resumes the paused download, and the test waits
        // until the slot becomes a book.
        server.delay("/book/free/", 0);
        ShelfFixture.tap(shelf, slotView);
        Screens.waitUntil(() -> "book".equals(slot.getType()));
        String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        // The unpacked text must match the server's source file byte for byte as UTF-8. The zip
        // must be gone, a success broadcast must carry the id, the stored entry must be a book,
        // and the details button must switch to its downloaded animation.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/books/1001.txt")),
                StandardCharsets.UTF_8), text);
        assertTrue(text.contains("###第二章 听雨"));
        assertFalse(new File(Constant.FILE_DIR_BOOK_TXT + "1001.zip").exists());
        assertEquals("1001", ShelfFixture.broadcasts("success").get(0).getStringExtra("book_id"));
        assertEquals("book", BookUtils.getBook(shelf, shelf.getContentResolver(), "1001").getType());
        assertEquals(R.anim.book_details_downloaded,
                shadowOf(download.getBackground()).getCreatedFromResId());
    }

    @Test
    public void fullShelfGetsAPageForAComicAndTellsTheCloud() throws Exception {
        // A stored login with cloud sync on makes adding a book post to the cloud's add endpoint.
        PrefHelper.putString(ShelfFixture.context(), "login_username", "reader");
        PrefHelper.putString(ShelfFixture.context(), "login_password", "secret");
        PrefHelper.putBoolean(ShelfFixture.context(), CloudSync.CLOUD_OPEN, true);
        // Nine books fill the only page, so the next book needs a second page.
        ShelfFixture.fillShelf("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9");
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();

        // The start broadcast carries the book as a parcelable and begins the download without the
        // details screen.
        shelf.sendBroadcast(new Intent("start").putExtra("parcelable_data_book", catalogueBook("1003")));
        ShelfFixture.idle(0);
        SlideGridView grid = shelf.findViewById(R.id.gride);
        // The adapter grows from 9 to 18 slots, two pages of nine, and the new book takes index 9,
        // the first slot of the second page.
        assertEquals(18, slots(shelf).size());
        assertEquals(2, grid.getTotalPages());
        LocalBook slot = slots(shelf).get(9);
        assertEquals("1003", slot.getProductID());

        Screens.waitUntil(() -> "book".equals(slot.getType()));
        for (String page : Arrays.asList("p1.png", "p2.png", "p3.png", "p4.png")) {
            // Each of the four comic pages must be a file under the comic folder named after the
            // product id.
            assertTrue(page, new File(Constant.FILE_DIR_BOOK_COMIC + "1003/" + page).isFile());
        }
        assertEquals(Constant.FILE_DIR_BOOK_COMIC + "1003/", slot.getBookDir());
        assertEquals(18, BookUtils.getBookList(shelf, shelf.getContentResolver()).size());
        // getmCurrentScreen counts from zero, so 1 means the grid shows the new second page.
        assertEquals(1, grid.getmCurrentScreen());
        Screens.waitUntil(() -> !server.posted("/book/user/books/add/").isEmpty());
        assertTrue(server.posted("/book/user/books/add/").get(0).toString().contains("1003"));
    }

    @Test
    public void aBookTheServerDoesNotHaveLeavesTheSlotEmpty() throws Exception {
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        Book missing = new Book();
        missing.readFromJSONObject(new JSONObject("{\"productid\":\"9999\",\"name\":\"无此书\",\"formattype\":0,"
                + "\"downloadurl\":\"http://files.static.example/book/free/9999.zip\"}"));

        shelf.sendBroadcast(new Intent("start").putExtra("parcelable_data_book", missing));
        Screens.waitUntil(() -> !ShelfFixture.broadcasts("action_download_book_not_exist").isEmpty());
        // The slot type is the string "null", both in the adapter and in the stored list, after
        // the not-exist broadcast.
        assertEquals("null", slots(shelf).get(1).getType());
        assertEquals("null", BookUtils.getBookList(shelf, shelf.getContentResolver()).get(1).getType());
        assertEquals(shelf.getString(R.string.download_failed_book_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(ShelfFixture.broadcasts("success").isEmpty());
    }

    @Test
    public void aFormatOtherThanTextOrComicIsCheckedInTheTextFolder() throws Exception {
        PrefHelper.putBoolean(ShelfFixture.context(), "first_open_app", false);
        // Writes all nine slots directly: slot 0 is a finished formattype-1 book whose text file
        // does not exist, and slot 1 is a paused formattype-1 download.
        for (int i = 0; i < 9; i++) {
            LocalBook book = BookUtils.addNullBook(i);
            if (i < 2) {
                // a book whose file is gone, then a paused download whose zip is there
                book.setProductID("e" + i);
                book.setJsonContent("{\"productid\":\"e" + i + "\",\"name\":\"书\",\"formattype\":1}");
                book.setType(i == 0 ? "book" : "download");
                book.setDownloadStatus(i == 0 ? "done" : "pause");
                book.setBookDir(Constant.FILE_DIR_BOOK_TXT + "e" + i + ".txt");
            }
            BookUtils.insertBook(ShelfFixture.context(), ShelfFixture.context().getContentResolver(), book);
        }
        // Only the paused download's zip exists on disk, inside the text folder.
        File zip = new File(Constant.FILE_DIR_BOOK_TXT + "e1.zip");
        zip.getParentFile().mkdirs();
        zip.createNewFile();

        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        // At start-up the entry with no file is dropped and the paused one with its zip is kept
        // and moved to slot 0. This shows that formattype 1 is checked under the text folder.
        assertEquals(Arrays.asList("e1", "", "", "", "", "", "", "", ""), ShelfFixture.ids(slots(shelf)));
        assertEquals("download", slots(shelf).get(0).getType());
    }

    @Test
    public void aDownloadBegunEarlierGoesOnWhenTheServerWasBusyOnce() throws Exception {
        // An earlier run wrote the zip's first 500 bytes; its link has an escaped space.
        String url = "http://files.static.example/book/free/1001.zip?from=my%20shelf";
        byte[] zip;
        // The whole archive is fetched once from the same URL, so the partial file and the copy
        // the route serves are identical.
        try (InputStream in = new URL(url).openStream()) {
            zip = in.readAllBytes();
        }
        new File(Constant.FILE_DIR_BOOK_TXT).mkdirs();
        Files.write(Paths.get(Constant.FILE_DIR_BOOK_TXT + "1001.zip"), Arrays.copyOf(zip, 500));
        // Records 500 against key 1 for this URL, matching the 500 bytes written, so the next
        // download asks for a range starting at 500.
        new FileService(ShelfFixture.context()).save(url, Collections.singletonMap(1, 500L));
        Path served = Files.write(Files.createTempFile("1001", ".zip"), zip);
        AtomicBoolean busy = new AtomicBoolean(true);
        server.route("/book/free/1001", call -> {
            // The first request whose Range starts at byte 500 gets a 503 with an empty body;
            // getAndSet clears busy, so every later request receives the full file.
            if (call.header("Range").startsWith("bytes=500-") && busy.getAndSet(false)) {
                call.send(503, null, new byte[0]);
            } else {
                call.sendFile(served);
            }
        });
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        Book book = new Book();
        book.readFromJSONObject(new JSONObject("{\"productid\":\"1001\",\"name\":\"山居笔记\",\"formattype\":0,"
                + "\"downloadurl\":\"" + url + "\"}"));

        shelf.sendBroadcast(new Intent("start").putExtra("parcelable_data_book", book));
        // Waits until slot 1 becomes a book, then compares the unpacked text with the server's
        // source bytes.
        Screens.waitUntil(() -> "book".equals(slots(shelf).get(1).getType()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/books/1001.txt")),
                Files.readAllBytes(Paths.get(Constant.FILE_DIR_BOOK_TXT + "1001.txt")));
    }

    /** The book as the details page gets it. */
    private static Book catalogueBook(String id) throws Exception {
        // Reads the catalogue's detail page for the id and parses its JSON into a Book, as the
        // details page does.
        try (InputStream in = new URL("http://catalog.example/book/detail/" + id + ".html").openStream()) {
            Book book = new Book();
            book.readFromJSONObject(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return book;
        }
    }
}
