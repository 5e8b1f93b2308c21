/*
 * Checks the ranking screens against the stub server. The first test opens the rank tab from the
 * store and picks its first entry, which carries "week". It then checks the list that rank opens:
 * the first names, the size of the first page, the load-more button adding the next page, and that
 * a tap passes the book's id as bid. The second test checks that the failed view appears both when
 * no rank is given and when the server answers an empty array.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.Store;
import com.netease.book.stub.StubServer;
import com.netease.book.view.LoadingListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RankListActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theWeekRankListsBooksByWeekViewsPageByPage() {
        RankActivity ranks = Store.tab(Store.open(), 1);
        ListView four = ((LoadingListView) ranks.findViewById(R.id.rank_listview)).getListView();
        // The rank tab lists four ranks, and item 0 carries "week" under the RankActivity extra.
        assertEquals(4, four.getCount());
        four.performItemClick(null, 0, 0);
        Intent intent = Store.started(ranks);
        assertEquals("week", intent.getStringExtra("RankActivity"));

        RankListActivity week = Robolectric.buildActivity(RankListActivity.class, intent).setup().get();
        LoadingListView view = week.findViewById(R.id.rank_listview);
        ListView list = Store.loaded(view);
        assertEquals(Arrays.asList("海边的灯塔", "山居笔记（新编本）", "灯塔守望者（图像小说·上）"),
                Store.column(list, RankListActivity.INDEX_NAME).subList(0, 3));
        // The list holds one row besides the books, so the first page loaded 20 books; loading
        // more brings the total to 27, which means the second page added 7.
        assertEquals(20, list.getCount() - 1);
        view.getLoadingMoreButton().performClick();
        Screens.waitUntil(() -> list.getCount() - 1 == 27);
        // Index 26 is the last of the 27 books, so it came from the second page.
        assertEquals("小猫四格 第20话", Store.column(list, RankListActivity.INDEX_NAME).get(26));

        list.performItemClick(null, 0, 0);
        assertEquals("1002", Store.started(week).getStringExtra("bid"));
    }

    @Test
    public void withoutARankTheFailedViewShows() {
        // Built with no intent, so no rank name reaches the activity.
        RankListActivity none = Robolectric.buildActivity(RankListActivity.class).setup().get();
        assertEquals(View.VISIBLE, ((LoadingListView) none.findViewById(R.id.rank_listview)).getLoadingFailedVisibility());

        // a server answering an empty array has no rank to show either
        server.route("/book/rank/", call -> call.json(Collections.emptyList()));
        RankListActivity week = Robolectric.buildActivity(RankListActivity.class,
                new Intent().putExtra("RankActivity", "week")).setup().get();
        LoadingListView view = week.findViewById(R.id.rank_listview);
        Store.loaded(view);
        assertEquals(View.VISIBLE, view.getLoadingFailedVisibility());
    }
}
