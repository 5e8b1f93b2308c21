/*
 * Drives the comic reader end to end with native graphics, so drawn pixels can be compared with
 * the page files. setUp fetches a four-page comic from the StubServer and puts it on the shelf the
 * way a finished download does, and open reaches the reader by tapping that shelf slot. Touch
 * helpers build MotionEvents by hand, and settle runs the main looper with the clock moving, so
 * turns, zooms and pans finish before assertions. Other helpers open menu popups, read the pull
 * hints by reflection, and read the window brightness and the saved page.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.model.Book;
import com.netease.book.model.BookMark;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.book.util.ZipUtils;
import com.netease.book.view.ComicPage;
import com.netease.book.view.ImageViewTouch;
import com.netease.book.view.ImageViewer;
import com.netease.book.view.SlideGridView;
import com.netease.book.view.VerticalSeekBar;
import com.netease.util.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicActivityTest {

    /**
     * The product ID of the comic the stub serves; it also names the directory the pages are
     * unpacked into.
     */
    private static final String ID = "1003";

    private StubServer server;
    private Context context;
    /**
     * The shelf position that addDownload gave the comic; the grid is tapped at this position to
     * open it.
     */
    private int slot;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // The shelf as a first start leaves it, then the comic as a finished download leaves it.
        Robolectric.buildActivity(LocalShelfActivity.class).setup().destroy();
        ContentResolver resolver = context.getContentResolver();
        Book book = new Book();
        // The details come from the stub through the app's own HTTP helper and detail URL, so the
        // book record matches what the app would download.
        book.readFromJSONObject(HttpUtils.getHttpJSONObjectResult(
                String.format(Constant.URL_GET_BOOK_DETAIL, ID), null, "GET", context));
        ArrayList<LocalBook> shelf = BookUtils.getBookList(context, resolver);
        slot = BookUtils.addDownload(context, resolver, shelf, book);
        String dir = Constant.FILE_DIR_BOOK_COMIC + ID + "/";
        new File(dir).mkdirs();
        // The zip is fetched from the book's download URL, unpacked beside itself, then deleted.
        // This leaves page files such as p1.png in the comic directory before the download becomes
        // a shelf book.
        try (InputStream in = new URL(book.getDownloadUrl()).openStream()) {
            Files.copy(in, new File(dir + ID + ".zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ZipUtils.UnZipFolder(dir + ID + ".zip", dir);
        new File(dir + ID + ".zip").delete();
        BookUtils.transformDownloadToBook(context, resolver, shelf, slot, book, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A tap on the comic on the shelf. */
    private ActivityController<ComicActivity> open() {
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        SlideGridView grid = shelf.findViewById(R.id.gride);
        // Position and id are both the slot. The intent this tap starts is replayed into a built
        // reader activity.
        grid.performItemClick(null, slot, slot);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ComicActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ComicActivity.class, intent).setup();
    }

    private static ComicPage page(ComicActivity comic) {
        return comic.findViewById(R.id.main);
    }

    /** The colour in the middle of the comic view as drawn. */
    private static int shown(ComicActivity comic) {
        ComicPage page = page(comic);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap.getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }

    /** The colour of page file p<n>.png (n from 1). */
    private static int colour(int n) {
        return BitmapFactory.decodeFile(Constant.FILE_DIR_BOOK_COMIC + ID + "/p" + n + ".png").getPixel(1, 1);
    }

    /** Runs the main looper, the clock moving a frame per task, until nothing is left to run. */
    private static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        // The loop runs while tasks are queued or a delayed one is still pending. Each pass moves
        // the clock 16 ms and runs one task, so delayed animation steps advance frame by frame.
        // The 1 ms real sleep gives background threads time to post. After five real seconds it
        // fails.
        while (!main.isIdle() || main.getNextScheduledTaskTime().toMillis() != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still running");
            }
            SystemClock.sleep(16);
            main.runOneTask();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Shared by drag and lift: the gesture's down time and last x, so the lift's events continue
     * the same gesture.
     */
    private long downTime;
    private float lastX;

    /** One finger down at (x0, y0), then moved by (dx, dy) in ten steps; it stays down. */
    private float drag(View view, float x0, float y0, float dx, float dy) {
        downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves 20 ms apart; for dy of -300 the finger passes y0-30, y0-60, and so on to
        // y0-300, which is 200 ms after down.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + dx * i / 10, y0 + dy * i / 10, 0));
        }
        lastX = x0 + dx;
        return y0 + dy;
    }

    /** Down in the middle, moved by dy. */
    private float drag(View view, float dy) {
        return drag(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, dy);
    }

    /** The finger rests, then lifts (no fling), and the page settles. */
    private void lift(View view, float y) {
        // The last move comes at 1990 ms from down, at the same point as the end of the drag, and
        // the up follows 10 ms later there. The finger has stood still, so it leaves with no
        // velocity.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 1990, MotionEvent.ACTION_MOVE, lastX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 2000, MotionEvent.ACTION_UP, lastX, y, 0));
        settle();
    }

    private void pull(View view, float dy) {
        lift(view, drag(view, dy));
    }

    /** The texts of the hint shown whole above (pre) or below the page while it is pulled. */
    private static List<String> hint(ComicPage page, boolean pre) throws Exception {
        // The hint views are private fields of ImageViewer, so they are read by reflection.
        Field field = ImageViewer.class.getDeclaredField(pre ? "mPreAppendView" : "mNextAppendView");
        field.setAccessible(true);
        View hint = (View) field.get(page);
        List<String> out = new ArrayList<>();
        for (int id : new int[] {R.id.msg, R.id.section_name}) {
            TextView text = hint.findViewById(id);
            Layout line = text.getLayout();
            // A text counts only if the hint is visible and spans the page's full width, and its
            // first line, after scrolling, lies wholly inside the TextView. A clipped or offset
            // hint therefore yields an empty list.
            if (hint.getVisibility() == View.VISIBLE && hint.getLeft() == 0 && hint.getRight() == page.getWidth()
                    && line != null && line.getLineLeft(0) - text.getScrollX() >= 0
                    && line.getLineRight(0) - text.getScrollX() <= text.getWidth()) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** MENU, then a tap on the item with this title. */
    private static void menu(ComicActivity comic, int title) {
        comic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The popup's content holds, as its first child, one TextView per menu item. Idling after
        // the click runs the work the click posted.
        ViewGroup items = (ViewGroup) ((ViewGroup) comic.getmMenu().getContentView()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            if (item.getText().toString().equals(comic.getString(title))) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + comic.getString(title));
    }

    /** Two fingers on a vertical line through (x, y), from gap to gap2 apart. */
    private static void pinch(View view, float x, float y, float gap, float gap2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - gap / 2, 0));
        // The second finger goes down as pointer index 1, which sits in the bits of the action
        // above ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, gap));
        for (int i = 1; i <= 4; i++) {
            // Four moves widen the gap evenly; from 50 to 150 the gap goes 75, 100, 125, 150.
            view.dispatchTouchEvent(fingers(t, 10 + i * 20, MotionEvent.ACTION_MOVE, x, y, gap + (gap2 - gap) * i / 4));
        }
        view.dispatchTouchEvent(fingers(t, 2000, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, gap2));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - gap2 / 2, 0));
        settle();
    }

    /**
     * Builds a two-pointer event with pointer 0 gap/2 above y and pointer 1 gap/2 below, both at
     * x. Meta and button state are zero, precision is 1 on both axes, and device, edge flags,
     * source and flags are zero.
     */
    private static MotionEvent fingers(long t, long at, int action, float x, float y, float gap) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = i == 0 ? y - gap / 2 : y + gap / 2;
        }
        return MotionEvent.obtain(t, t + at, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float brightness(ComicActivity comic) {
        // screenBrightness is a fraction from 0 to 1; scaled by 255 it gives the levels asserted
        // below, 15 and 66.
        return comic.getWindow().getAttributes().screenBrightness * 255;
    }

    private static int savedPage() {
        // The book record's read-words field, which for this comic holds the index of the saved
        // page.
        return BookUtils.getBook(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getContentResolver(), ID).getReadWords();
    }

    @Test
    public void pullingPastTheEdgeTurnsToTheNextAndPreviousPage() throws Exception {
        ComicActivity comic = open().get();
        ComicPage page = page(comic);
        assertEquals(colour(1), shown(comic));

        float y = drag(page, -300);
        // Pulled 300 up and still held, the lower hint shows its message and the name of the
        // current page's section.
        assertEquals(Arrays.asList("下一页", "第一话 出发"), hint(page, false));
        lift(page, y);
        assertEquals(1, page.getCurrent());
        assertEquals(colour(2), shown(comic));

        y = drag(page, 300);
        // Pulled back down from index 1, the upper hint names that page's section, 第二话 河边, not the
        // section of page 0.
        assertEquals(Arrays.asList("上一页", "第二话 河边"), hint(page, true));
        lift(page, y);
        assertEquals(0, page.getCurrent());
        assertEquals(colour(1), shown(comic));
    }

    @Test
    public void firstAndLastPageSaySoAndStay() throws Exception {
        ComicActivity comic = open().get();
        ComicPage page = page(comic);
        float y = drag(page, 300);
        assertEquals(Arrays.asList("已经是第一页了", "第一话 出发"), hint(page, true));
        lift(page, y);
        assertEquals(0, page.getCurrent());
        assertEquals(colour(1), shown(comic));

        // Four turns (three on, one back), each showing its own page's image.
        for (int i = 1; i <= 3; i++) {
            pull(page, -300);
            assertEquals(i, page.getCurrent());
            assertEquals(colour(i + 1), shown(comic));
        }
        y = drag(page, -300);
        assertEquals(Arrays.asList("已经是最后一页了", "第四话 回家"), hint(page, false));
        lift(page, y);
        // Index 3 is the fourth and last page: a pull up keeps it, while a pull down still turns
        // back to index 2.
        assertEquals(3, page.getCurrent());
        assertEquals(colour(4), shown(comic));
        pull(page, 300);
        assertEquals(2, page.getCurrent());
        assertEquals(colour(3), shown(comic));
    }

    @Test
    public void pinchAndDragZoomAndPanThePage() {
        ComicActivity comic = open().get();
        ComicPage page = page(comic);
        ImageViewTouch image = (ImageViewTouch) page.getCurrentView();
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 2f;
        // When fitted, the image spans the page width within half a pixel. A pinch from 50 to 150
        // apart triples both the scale and the width.
        RectF fit = image.getMapRect();
        assertEquals(page.getWidth(), fit.width(), 0.5f);

        pinch(page, x, y, 50, 150);
        assertEquals(3f, image.getScale(), 0.01f);
        RectF zoomed = image.getMapRect();
        assertEquals(3 * fit.width(), zoomed.width(), 1f);

        // While zoomed, a drag of 100 to the left pans the image by 100 and does not turn the
        // page.
        lift(page, drag(page, x, y, -100, 0));
        assertEquals(zoomed.left - 100, image.getMapRect().left, 1f);
        assertEquals(0, page.getCurrent());

        // two fingers slide up 100 together, the second lifts: the first, held still, pans nothing
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - 25, 0));
        page.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 50));
        page.dispatchTouchEvent(fingers(t, 30, MotionEvent.ACTION_MOVE, x, y - 100, 50));
        page.dispatchTouchEvent(fingers(t, 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, 50));
        float top = image.getMapRect().top;
        // Pointer 0 was last at y-125 (gap 50 around y-100). The remaining finger moves to that
        // same point, so the image top must stay where it was.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_MOVE, x, y - 125, 0));
        assertEquals(top, image.getMapRect().top, 1f);
    }

    @Test
    public void aViewerOffsetInItsParentRestsInPlaceAndTurns() throws Exception {
        ComicActivity comic = open().get();
        ComicPage page = page(comic);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) page.getLayoutParams();
        params.setMargins(40, 60, 0, 0); // below and beside a bar
        page.setLayoutParams(params);
        // Idling lays the page out with its new margins before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        assertEquals(colour(1), bitmap.getPixel(page.getWidth() / 2, page.getHeight() / 10)); // the page's top part

        // The events go to the page itself, so their coordinates are in the page's own frame
        // regardless of the margins.
        float y = drag(page, -300);
        assertEquals(Arrays.asList("下一页", "第一话 出发"), hint(page, false));
        lift(page, y);
        assertEquals(1, page.getCurrent());
        assertEquals(colour(2), shown(comic));
    }

    @Test
    public void progressBarJumpsToItsPageAndBrightnessIsKept() {
        ActivityController<ComicActivity> controller = open();
        ComicActivity comic = controller.get();
        menu(comic, R.string.menu_progress);
        // The progress popup is the latest PopupWindow the application shadow recorded; its seek
        // bar starts at 0 on page index 0.
        VerticalSeekBar bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.vertiacl_seekbar_progress);
        assertEquals(0, bar.getProgress());
        // Sliding to half the bar's height shows 50% and lands on index 1 (p2). The full height
        // gives 100 and the last page, p4.
        slide(bar, bar.getHeight() / 2f);
        assertEquals(Arrays.asList("当前进度：50%"), Screens.texts(
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));
        assertEquals(1, page(comic).getCurrent());
        assertEquals(colour(2), shown(comic));
        slide(bar, bar.getHeight());
        assertEquals(100, bar.getProgress());
        assertEquals(colour(4), shown(comic));
        comic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        menu(comic, R.string.menu_bright);
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View darker = panel.findViewById(R.id.comic_bright_decrease);
        // Five decreases reach the floor: the toast says so, the brightness reads 15, and the
        // decrease button is disabled. One increase then gives 66.
        for (int i = 0; i < 5; i++) {
            darker.performClick();
        }
        assertEquals("亮度已经最低了", ShadowToast.getTextOfLatestToast());
        assertEquals(15f, brightness(comic), 0.01f);
        assertFalse(darker.isEnabled());
        panel.findViewById(R.id.comic_bright_increase).performClick();
        assertEquals(66f, brightness(comic), 0.01f);

        // After destroying the reader and opening it again, the level is still 66, so it outlives
        // the window that was set.
        controller.pause().stop().destroy();
        assertEquals(66f, brightness(open().get()), 0.01f);
    }

    /** A finger down at the top of the bar, slid to y, lifted. */
    private static void slide(View bar, float y) {
        // Down at the top of the bar, one move to y, up at y, then an idle so the work the bar's
        // listeners posted runs.
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MENU, catalog/bookmark: the tab screen's intent. */
    private static Intent catalog(ComicActivity comic) {
        menu(comic, R.string.menu_catalog_bookmark);
        Intent intent = shadowOf(comic).getNextStartedActivity();
        assertEquals(CategoryAndMarkTabActivity.class.getName(), intent.getComponent().getClassName());
        // Type 3 is what the reader puts in the tab screen's intent; a mark added from the reader
        // is stored with the same type.
        assertEquals(3, intent.getIntExtra("type", -1));
        assertEquals(ID, intent.getStringExtra("book_id"));
        return intent;
    }

    /** A tab of the tab screen, given the tab screen's extras as CategoryAndMarkTabActivity gives them. */
    private static <T extends android.app.Activity> T tab(Class<T> type, Intent tabs) {
        // The tab activity is built directly, with the tab screen's extras copied into its own
        // intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(tabs.getExtras());
        T child = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return child;
    }

    @Test
    public void bookmarkIsAddedListedJumpedToAndRemoved() {
        ActivityController<ComicActivity> controller = open();
        ComicActivity comic = controller.get();
        ComicPage page = page(comic);
        ContentResolver resolver = context.getContentResolver();
        // One pull moves to index 1, so the added mark begins at 1. With four pages it is listed
        // as 25.0% in the tab.
        pull(page, -300);
        menu(comic, R.string.menu_add_bookmark);
        assertEquals("已添加书签", ShadowToast.getTextOfLatestToast());
        Screens.waitUntil(() -> BookUtils.getBookMarks(resolver, ID).size() == 1);
        BookMark mark = BookUtils.getBookMarks(resolver, ID).get(0);
        assertEquals(3, mark.getType());
        assertEquals(1, mark.getMarkBegin());

        pull(page, 300);
        assertEquals(0, page.getCurrent());
        Intent tabs = catalog(comic);
        // The reader is paused and stopped while the tab is in front. It is restarted after the
        // tab finishes and then shows the page that was picked.
        controller.pause().stop();
        BookMarkActivity marks = tab(BookMarkActivity.class, tabs);
        ListView list = marks.findViewById(R.id.bookmark);
        assertEquals(1, list.getCount());
        assertTrue(Screens.texts(list.getChildAt(0)).containsAll(Arrays.asList("第二话 河边", "25.0%")));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(marks.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        assertEquals(1, page.getCurrent());
        assertEquals(colour(2), shown(comic));

        menu(comic, R.string.menu_remove_bookmark);
        assertEquals("已删除书签", ShadowToast.getTextOfLatestToast());
        Screens.waitUntil(() -> BookUtils.getBookMarks(resolver, ID).isEmpty());
        // Once the mark is removed, a new bookmark tab shows its empty view.
        assertEquals(View.VISIBLE, tab(BookMarkActivity.class, catalog(comic)).findViewById(R.id.no_book_mark).getVisibility());
    }

    @Test
    public void sectionJumpOpensThatPage() {
        ActivityController<ComicActivity> controller = open();
        ComicActivity comic = controller.get();
        Intent tabs = catalog(comic);
        controller.pause().stop();
        BookCategoryActivity sections = tab(BookCategoryActivity.class, tabs);
        ListView list = sections.findViewById(R.id.bookcategory_listview);
        // Rows list the four section names. The sign on row 0 shows while the reader is on page 0.
        assertEquals(Arrays.asList("第一话 出发", "第二话 河边", "第三话 山顶", "第四话 回家"), Screens.texts(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.book_mark_sign).getVisibility());
        // Tapping row 2 finishes the tab, and the resumed reader then shows index 2, drawn from
        // p3.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertTrue(sections.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        assertEquals(2, page(comic).getCurrent());
        assertEquals(colour(3), shown(comic));
    }

    @Test
    public void leavingSavesTheProgressAndReopeningResumesThere() {
        ActivityController<ComicActivity> controller = open();
        ComicPage page = page(controller.get());
        pull(page, -300);
        pull(page, -300);
        controller.pause().stop().destroy();
        // The wait polls until the stored page is index 2; of four pages, that is saved as the
        // progress text 50%.
        Screens.waitUntil(() -> savedPage() == 2);
        assertEquals("50%", BookUtils.getBook(context, context.getContentResolver(), ID).getReadProgress());

        ComicActivity again = open().get();
        assertEquals(2, page(again).getCurrent());
        assertEquals(colour(3), shown(again));
    }
}
