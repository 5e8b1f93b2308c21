/*
 * Exercises the store's recommendation lists under Robolectric, against a stub server that each
 * test starts and closes. Each test opens the store through the Store helpers and reaches the list
 * activity nested in the recommend tab. It waits until that activity's list has loaded, then
 * drives clicks, scroll states and the refresh menu item. It checks the rows, the started intents,
 * the closed cursors and the failed view. Row counts subtract one, for the single row the list
 * holds beside the books. Loads finish asynchronously, so every check of a later state polls
 * through Screens.waitUntil.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.Store;
import com.netease.book.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecommendListActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test means the setData, route and delay calls made below act only on
        // this test's server, which tearDown closes.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void storeOpensOnTheHotRecommendations() {
        OnLineMainActivity store = Store.open();
        // The store's current activity is the recommend tab, and that tab's current activity is
        // the first list, so both casts fail if the store opens on another screen.
        RecommendActivity recommend = (RecommendActivity) store.getCurrentActivity();
        RecommendListActivity hot = (RecommendListActivity) recommend.getCurrentActivity();
        assertTrue(hot instanceof RecommendBoomListActivity);
        ListView list = Store.loaded(hot.mRecommendListView);

        assertEquals(Arrays.asList("海边的灯塔", "山居笔记（新编本）", "小猫旅行记（漫画）"),
                Store.column(list, RecommendListActivity.INDEX_NAME));
        // Position 1 is a row position of the whole list, so it opens the book whose bid is 1001
        // rather than indexing the names above.
        list.performItemClick(null, 1, 0);
        Intent details = Store.started(hot);
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", details.getStringExtra("bid"));
    }

    @Test
    public void scrollingOrMoreAppendsTheNextPageUntilAnEmptyOneAndTheTitleScrollsBack() {
        RecommendActivity recommend = (RecommendActivity) Store.open().getCurrentActivity();
        RecommendListActivity cartoon = Store.tab(recommend, 3);
        assertTrue(cartoon instanceof RecommendComicListActivity);
        ListView list = Store.loaded(cartoon.mRecommendListView);
        // One page gives 20 rows; with the extra row the ListView reports 21.
        assertEquals(20, list.getCount() - 1);

        // Reaching the bottom by scrolling asks for the next page, which holds one more comic, so
        // the list grows to 21 books and the new last one sits at index 20.
        scrollToTheEnd(list);
        Screens.waitUntil(() -> list.getCount() - 1 == 21);
        assertEquals("小猫四格 第20话", Store.column(list, RecommendListActivity.INDEX_NAME).get(20));

        // With no further page, the "more" button only toasts no_more_content and the count stays
        // at 21.
        cartoon.mRecommendListView.getLoadingMoreButton().performClick();
        Screens.waitUntil(() -> cartoon.getString(R.string.no_more_content).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, list.getCount() - 1);

        list.setSelection(15);
        Screens.waitUntil(() -> list.getFirstVisiblePosition() == 15);
        // A click on the recommend tab's title returns the list from row 15 to the top.
        recommend.findViewById(R.id.title_layout).performClick();
        Screens.waitUntil(() -> list.getFirstVisiblePosition() == 0);

        // a refresh while a scroll's load-more is on its way closes the old rows, and scrolling loads again
        CursorAdapter old = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The page responses are held back so that the load-more from the next scroll is still
        // pending when the refresh replaces the list.
        server.delay("/special/sp/bookapp_tab_", 1000);
        scrollToTheEnd(list);
        cartoon.getmMenu().getMenu().performIdentifierAction(RecommendListActivity.MENU_REFRESH, 0);
        Screens.waitUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != old);
        // The refresh must close the cursor of the replaced adapter, and the late page must not be
        // appended to the new one, which keeps only the first 20 rows.
        assertTrue(old.getCursor().isClosed());
        assertEquals(20, list.getCount() - 1);
        server.delay("/special/sp/bookapp_tab_", 0);
        // With the delay removed, a scroll to the end must load the next page again; the abandoned
        // load must not leave the list stuck.
        scrollToTheEnd(list);
        Screens.waitUntil(() -> list.getCount() - 1 == 21);
    }

    /**
     * Mimics a finger scroll on the list's own scroll listener: touch-scroll starts, the selection
     * moves near the end, and idle is reported only once the last row shows. With 21 rows, for
     * example, the selection is set to 19 and the wait ends when position 20 is visible.
     */
    private static void scrollToTheEnd(ListView list) {
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.setSelection(list.getCount() - 2);
        Screens.waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void aFailedRefreshShowsTheFailedViewWhoseButtonLoadsAgain() {
        RecommendActivity recommend = (RecommendActivity) Store.open().getCurrentActivity();
        RecommendListActivity hot = (RecommendListActivity) recommend.getCurrentActivity();
        ListView list = Store.loaded(hot.mRecommendListView);

        // A lone "{" is not valid JSON, so the refresh fails and shows the failed view.
        server.setData("books.json", "{");
        hot.getmMenu().getMenu().performIdentifierAction(RecommendListActivity.MENU_REFRESH, 0);
        Screens.waitUntil(() -> hot.mRecommendListView.getLoadingFailedVisibility() == View.VISIBLE);

        // With null data, the reload through the failed view's button brings back the three books
        // seen on open and hides the failed view.
        server.setData("books.json", null);
        hot.mRecommendListView.getmLoadingFailedLayout().findViewById(R.id.refresh_btn).performClick();
        Screens.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getCount() - 1 == 3);
        assertEquals(View.GONE, hot.mRecommendListView.getLoadingFailedVisibility());

        // a list whose items are not books is a failed load
        server.route("/special/sp/bookapp_tab_", call -> call.json(Arrays.asList(0, 0)));
        hot.getmMenu().getMenu().performIdentifierAction(RecommendListActivity.MENU_REFRESH, 0);
        Screens.waitUntil(() -> hot.mRecommendListView.getLoadingFailedVisibility() == View.VISIBLE);
    }
}
