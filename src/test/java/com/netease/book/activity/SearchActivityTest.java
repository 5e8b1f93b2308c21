/*
 * Tests the search tab against a stub server. searchTab opens the store and sends the SEARCH key,
 * and search types a keyword into the field and presses submit. The tests check the total line,
 * the first page and the next one, the book opened by a row, the toast for a blank keyword, the
 * tip for a search with no results and the failed view for an answer without a count. Search
 * results load asynchronously, so the tests wait on the list or the tip before checking them.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.Screens;
import com.netease.book.Store;
import com.netease.book.stub.StubServer;
import com.netease.book.view.LoadingListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The SEARCH key opens the search tab. */
    private static SearchActivity searchTab() {
        OnLineMainActivity store = Store.open();
        store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        return (SearchActivity) store.getCurrentActivity();
    }

    /**
     * The keyword is put into the field before submit is clicked, because the click starts the
     * search with whatever the field holds.
     */
    private static void search(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.autotext_search_edit)).setText(keyword);
        search.findViewById(R.id.imgbtn_search_submit).performClick();
    }

    @Test
    public void aKeywordListsTheMatchingBooksAndMorePages() {
        SearchActivity search = searchTab();
        search(search, "小猫");
        LoadingListView view = search.findViewById(R.id.search_listview);
        ListView list = Store.loaded(view);
        // The total reports all 21 matches, while the first page shows only 20 of them.
        assertEquals(search.getString(R.string.str_search_total, 21),
                ((TextView) search.findViewById(R.id.total)).getText().toString());
        assertEquals(20, list.getCount() - 1);
        assertEquals("小猫旅行记", Store.column(list, SearchActivity.INDEX_SHORTNAME).get(0));

        // The second page adds the 21st book; once every match is listed, "more" is hidden.
        view.getLoadingMoreButton().performClick();
        Screens.waitUntil(() -> list.getCount() - 1 == 21);
        assertEquals(View.GONE, view.getLoadingMoreButton().getVisibility());

        // Unlike the recommend list, position 0 here is the first book, which has bid 1003.
        list.performItemClick(null, 0, 0);
        assertEquals("1003", Store.started(search).getStringExtra("bid"));
    }

    @Test
    public void anEmptyKeywordAndASearchWithoutResultsSayTheirMessage() {
        SearchActivity search = searchTab();
        // A keyword of blanks counts as empty, and it gives the keyword-null toast at once.
        search(search, "  ");
        assertEquals(search.getString(R.string.str_search_keyword_null), ShadowToast.getTextOfLatestToast());

        // With no match, the tip shows the no-data text followed by the keyword exactly as typed,
        // including its inner space.
        search(search, "灯塔 续集");
        TextView tip = search.findViewById(R.id.no_search_result_tip);
        Screens.waitUntil(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.str_search_no_data_front) + "灯塔 续集", tip.getText().toString());

        // an answer without a count is a failed search, not an empty one
        server.route("/book/search/", call -> call.json(Collections.singletonMap("list", Collections.emptyList())));
        search(search, "灯塔");
        LoadingListView view = search.findViewById(R.id.search_listview);
        Screens.waitUntil(() -> view.getLoadingFailedVisibility() == View.VISIBLE);
    }
}
