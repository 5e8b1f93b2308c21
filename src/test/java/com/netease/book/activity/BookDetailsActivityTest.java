/*
 * Tests the book details screen against a StubServer that is started before and closed after each
 * test; setData swaps its responses to force a failed load. open builds the screen from an intent
 * like a list tap's and waits until either the content or the failed view shows, so assertions run
 * only after the background load ends. Related books, the shelf button and the cover cache are
 * followed through the intents the screen starts, read back with Store.started.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.Store;
import com.netease.book.activity.category.CategoryListActivity;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsActivityTest {

    /**
     * The full intro. The screen shows it behind eight spaces, first cut to 50 characters plus
     * "...", and shown whole after expand is clicked; a second click folds it again.
     */
    private static final String INTRO = "《海边的灯塔》的图像小说，上册。守塔人在风暴夜里点亮灯塔，小城的渔船循着光回到港口；画面用海的蓝与灯的黄讲完这个故事。";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The details screen as a list item tap opens it. */
    private static BookDetailsActivity open(Intent intent) {
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
        // Waiting on either view keeps a failed load from timing out the wait; the caller then
        // checks which of the two showed.
        Screens.waitUntil(() -> details.findViewById(R.id.book_details_content).getVisibility() == View.VISIBLE
                || details.findViewById(R.id.book_details_failed).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Author and tag extras are empty, yet the test expects a filled author and keywords, so those
     * values come from the loaded details. The cover URL is built from the bid.
     */
    private static Intent item(String bid, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity.class).putExtra("bid", bid)
                .putExtra("bname", name).putExtra("author", "").putExtra("tag", "")
                .putExtra("book_img", "http://books.example/book/cover/" + bid + ".png");
    }

    private static String text(BookDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheBookFoldTheIntroAndOpenRelatedBooks() throws Exception {
        BookDetailsActivity details = open(item("4023", "灯塔守望者（图像小说·上）"));

        assertEquals("灯塔守望者（图像小说·上）", text(details, R.id.top_title));
        assertEquals("苏岸", text(details, R.id.author));
        assertEquals("云阅漫画", text(details, R.id.publisher));
        assertEquals("小说", text(details, R.id.category));
        assertEquals("小说 灯塔 图像小说", text(details, R.id.keywords));
        // The expected size comes from the stub's zip file on disk, run through the app's own
        // formatter, so it follows whatever file the stub serves.
        assertEquals(StringUtils.getSizeStrNoB(Files.size(Paths.get("target/stub-zips/4023.zip")), 2, -1),
                text(details, R.id.size));
        assertEquals("        " + INTRO.substring(0, 50) + "...", text(details, R.id.intro));
        details.findViewById(R.id.expand).performClick();
        assertEquals("        " + INTRO, text(details, R.id.intro));
        details.findViewById(R.id.expand).performClick();
        assertEquals("        " + INTRO.substring(0, 50) + "...", text(details, R.id.intro));

        assertEquals(View.VISIBLE, details.findViewById(R.id.rf3).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.rf4).getVisibility());
        // The cover view's private mUri is polled until it is set, so the cover load has finished
        // before the related book is opened.
        Screens.waitUntil(() -> ReflectionHelpers.getField(details.findViewById(R.id.book_image), "mUri") != null);
        details.findViewById(R.id.relevance2).performClick();
        Intent related = Store.started(details);
        assertEquals("4024", related.getStringExtra("bid"));
        assertTrue(details.isFinishing());
        assertEquals("灯塔守望者（图像小说·下）", text(open(related), R.id.top_title));
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndRetryLoads() {
        // An empty array from the stub makes the load fail. Setting null again lets the retry
        // below load the book.
        server.setData("books.json", "[]");
        BookDetailsActivity details = open(item("1001", "山居笔记"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.book_details_failed).getVisibility());
        assertEquals(details.getString(R.string.net_error), text(details, R.id.error_tips));

        server.setData("books.json", null);
        details.findViewById(R.id.retry_button).performClick();
        // The server's title differs from the intent's name, which proves the retry fetched the
        // details again.
        Screens.waitUntil(() -> "山居笔记（新编本）".equals(text(details, R.id.top_title))
                && details.findViewById(R.id.book_details_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.book_details_failed).getVisibility());
    }

    @Test
    public void downloadIsOfferedOnlyForBooksNotOnTheShelf() {
        Application app = RuntimeEnvironment.getApplication();
        // A LocalBook with the same product ID, inserted into the shelf database, is enough to
        // disable download on that book's details screen.
        LocalBook shelved = new LocalBook();
        shelved.setProductID("1002");
        shelved.setType("book");
        BookUtils.insertBook(app, app.getContentResolver(), shelved);
        assertFalse(open(item("1002", "海边的灯塔")).findViewById(R.id.book_download).isEnabled());

        BookDetailsActivity details = open(item("1001", "山居笔记"));
        View download = details.findViewById(R.id.book_download);
        assertTrue(download.isEnabled());
        download.performClick();
        assertFalse(download.isEnabled());
        // The last broadcast is the download start, and it carries the book as a parcel under
        // parcelable_data_book.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent start = sent.get(sent.size() - 1);
        assertEquals("start", start.getAction());
        assertEquals("1001", ((Book) start.getParcelableExtra("parcelable_data_book")).getProductID());

        details.findViewById(R.id.online_library).performClick();
        assertEquals(LocalShelfActivity.class.getName(), Store.started(details).getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    /** At a density where dimens are not whole pixels the details screen still finds the covers the list and itself cached. */
    @Test
    @Config(qualifiers = "tvdpi")
    public void coversCachedByTheListAndByTheRelatedBooksShowAtOnce() {
        // tvdpi is about 1.33 times the base density, so dimensions fall on fractional pixels
        // there. The list and details screens must still look up the same cache file.
        Intent novels = new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class)
                .putExtra("tid", "novel").putExtra("tid_name", "小说");
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, novels).setup().get();
        ListView rows = Store.loaded(list.findViewById(R.id.category_list_listview));
        // The list caches cover 1002 under a name starting "1002.png."; the details image URI must
        // point at that same file.
        Screens.waitUntil(() -> cached("1002") != null);
        String listCover = cached("1002");
        rows.performItemClick(null, 0, 0);
        BookDetailsActivity details = open(Store.started(list));
        assertEquals(Uri.parse(listCover), ReflectionHelpers.getField(details.findViewById(R.id.book_image), "mUri"));

        Screens.waitUntil(() -> cached("1001") != null);
        String relatedCover = cached("1001");
        details.findViewById(R.id.relevance1).performClick();
        BookDetailsActivity related = open(Store.started(details));
        assertEquals(Uri.parse(relatedCover), ReflectionHelpers.getField(related.findViewById(R.id.book_image), "mUri"));
    }

    /**
     * Returns the path of the first cache file whose name starts with the id plus ".png.", or null
     * if there is none. File.list returns null when the directory does not exist, which is covered
     * too.
     */
    private static String cached(String id) {
        String[] names = new File(Constant.FILE_TMP_IMG).list((dir, name) -> name.startsWith(id + ".png."));
        return names == null || names.length == 0 ? null : Constant.FILE_TMP_IMG + names[0];
    }
}
