/*
 * Drives the category screens against a stub server, which is started before each test and closed
 * after it. The first test walks from the two category tabs to one category's book list and then
 * to a book's details. It reads each list's rows and compares them with the stub's data. The
 * second test opens the comic list directly and checks three things: paging with the "more"
 * button, a refresh that discards a page still in flight, and a reply whose items are not books.
 */
package com.netease.book.activity.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.Store;
import com.netease.book.activity.BookDetailsActivity;
import com.netease.book.activity.CategoryTabdActivity;
import com.netease.book.model.BookCategory;
import com.netease.book.stub.StubServer;
import com.netease.book.view.LoadingListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reads every category row of a tab as "name:rank1,rank2,rank3", the same shape as the strings
     * expected in the first test.
     */
    private static List<String> categories(CategoryActivity tab) {
        ListView list = Store.loaded(tab.mCategoryListView);
        List<String> out = new ArrayList<>();
        // Footer rows come after the data rows, so stopping before them means only category rows
        // are cast to BookCategory.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            BookCategory c = (BookCategory) list.getItemAtPosition(i);
            out.add(c.getCategoryName() + ":" + c.getRank1() + "," + c.getRank2() + "," + c.getRank3());
        }
        return out;
    }

    @Test
    public void theTwoCategoryTabsListTheirCategoriesAndEachItsBooks() {
        // The publish list is the tab host's current activity when it is first reached, which is
        // why it is checked before tab 1 is selected.
        CategoryTabdActivity tabs = Store.tab(Store.open(), 2);
        CategoryActivity publish = (CategoryActivity) tabs.getCurrentActivity();
        assertTrue(publish instanceof CategoryPublishActivity);
        assertEquals(Arrays.asList("散文:山居笔记,四季绘本·春,四季绘本·秋", "漫画:小猫旅行记,小猫四格 第1话,小猫四格 第2话"),
                categories(publish));
        CategoryActivity original = Store.tab(tabs, 1);
        assertTrue(original instanceof CategoryOriginalActivity);
        assertEquals(Arrays.asList("小说:海边的灯塔,灯塔守望者（图像小说·上）,灯塔守望者（图像小说·下）"), categories(original));

        // Clicking the first row of the original list starts the category list activity;
        // Store.started hands that intent to the builder on the next line.
        original.mCategoryListView.getListView().performItemClick(null, 0, 0);
        CategoryListActivity novels = Robolectric.buildActivity(CategoryListActivity.class, Store.started(original))
                .setup().get();
        ListView list = Store.loaded(novels.findViewById(R.id.category_list_listview));
        assertEquals(Arrays.asList("海边的灯塔", "灯塔守望者（图像小说·上）", "灯塔守望者（图像小说·下）"),
                Store.column(list, CategoryListActivity.INDEX_NAME));
        // Position 1 is the second book, so the details intent must carry that book's id.
        list.performItemClick(null, 1, 0);
        Intent details = Store.started(novels);
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("4023", details.getStringExtra("bid"));
    }

    @Test
    public void moreAppendsAPageAndARefreshDropsAPendingOne() throws Exception {
        // The tid and tid_name extras are the two values the list activity gets when it is opened
        // from a category row.
        Intent comics = new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class)
                .putExtra("tid", "comic").putExtra("tid_name", "漫画");
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class, comics).setup().get();
        LoadingListView view = activity.findViewById(R.id.category_list_listview);
        ListView list = Store.loaded(view);
        // The count includes one row beyond the books, the same footer that categories()
        // subtracts, so 21 rows mean 20 books on the first page.
        assertEquals(20, list.getCount() - 1);
        view.getLoadingMoreButton().performClick();
        // The "more" button adds one book here, taking the book count from 20 to 21.
        Screens.waitUntil(() -> list.getCount() - 1 == 21);
        ListAdapter first = list.getAdapter();
        // A refresh installs a new adapter holding just the first page, so the wait below checks
        // both a changed adapter and a count back at 20.
        activity.getmMenu().getMenu().performIdentifierAction(CategoryListActivity.MENU_REFRESH, 0);
        Screens.waitUntil(() -> list.getAdapter() != first && list.getCount() - 1 == 20);

        // a "more" still on its way when the list is refreshed adds nothing
        server.delay("/book/category/list/comic/20-", 1000);
        // This adapter is kept so that the wait after the refresh can tell the refreshed list
        // apart from the one the pending "more" was made for.
        ListAdapter second = list.getAdapter();
        view.getLoadingMoreButton().performClick();
        // The click's load must be sent before the refresh runs; otherwise the refresh would
        // overtake a request that never started.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getmMenu().getMenu().performIdentifierAction(CategoryListActivity.MENU_REFRESH, 0);
        Screens.waitUntil(() -> list.getAdapter() != second && list.getCount() - 1 >= 20);
        // Sleeping 1.5 s outlasts the 1000 ms delay put on the next-page request, so the late page
        // has come back before the count is checked.
        Thread.sleep(1500);
        Screens.waitUntil(() -> true);
        // Still 20 books: the page answered after the refresh was dropped rather than appended.
        assertEquals(20, list.getCount() - 1);
        assertEquals("小猫旅行记（漫画）", Store.column(list, CategoryListActivity.INDEX_NAME).get(0));

        // a list whose items are not books is a failed load
        server.route("/book/category/list/", call -> call.json(Arrays.asList(0)));
        activity.getmMenu().getMenu().performIdentifierAction(CategoryListActivity.MENU_REFRESH, 0);
        // Every path under the category list route now answers [0], so the refresh must end in the
        // failed-load view.
        Screens.waitUntil(() -> view.getLoadingFailedVisibility() == View.VISIBLE);
    }
}
