/*
 * Shows one tab of book recommendations as a list of stored provider rows filtered by type.
 * onCreate reads the tab tag from the intent extras and calls refresh. refresh deletes that type's
 * stored rows and starts a first-page RecommendTask, whose onPostExecute callback queries the
 * provider and binds a RecommendAdapter over the resulting cursor. Later pages load when the list
 * stops scrolling at its footer or the more button is pressed. setPageStart derives a page token
 * from the current row count, and a second task type fetches that page. One cursor is held at a
 * time and is closed when replaced and in onDestroy.
 */
package com.netease.book.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.netease.book.R;
import com.netease.book.adapter.RecommendAdapter;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookRecommend;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.RecommendTask;
import com.netease.book.view.LoadingListView;
import com.netease.util.Logger;
import com.netease.util.NetUtils;
import com.netease.util.activity.BaseActivity;

public class RecommendListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {
    /**
     * Holds the most recently created instance, including subclass instances, until that
     * instance is destroyed.
     */
    public static RecommendListActivity recommendListActivityInstance;

    /**
     * Task for the first page; it is cancelled and replaced on every first-page load.
     */
    private RecommendTask mRecommendTask;
    /**
     * Task for later pages; it is cancelled only through cancelLoadingTask, which runs on a
     * first-page load and in onDestroy.
     */
    private RecommendTask mRecommendMoreTask;
    private RecommendAdapter mRecommendAdapter;
    /**
     * Cursor over this tab's stored rows, shared by the adapter and setPageStart; each first-page
     * result replaces it.
     */
    private Cursor cursor;
    public LoadingListView mRecommendListView;
    private View loadFailedView;
    private Button refreshBtn;
    protected RecommendListActivity mContext;
    public static final int MENU_REFRESH = 1001;

    /**
     * Number of stored rows when the last page token was computed; refresh resets it to 0.
     */
    private int mPageStart = 0;
    /**
     * Page token passed as the start argument of the request URL: empty for the first page, then
     * "_0" followed by a page number.
     */
    private String mPageSize;
    /**
     * Tab tag from the extras, used as the type filter for delete, query and request URL.
     */
    private String mTabTag;
    /**
     * True while a scroll may start a load-more request; the more button neither checks nor clears
     * it.
     */
    private boolean loadMoreAllowed;
    /**
     * Columns read from the provider; the INDEX_ constants below are positions in this array, so
     * the two must change together.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", "author",
            "bid", "img",
            "name", "pid",
            "tag", "type"
    };

    public static final int INDEX_ID = 0;
    public static final int INDEX_AUTHOR = 1;
    public static final int INDEX_BID = 2;
    public static final int INDEX_IMG = 3;
    public static final int INDEX_NAME = 4;
    public static final int INDEX_PID = 5;
    public static final int INDEX_TAG = 6;
    public static final int INDEX_TYPE = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        recommendListActivityInstance = this;
        setRecommendContentView();
        // Scroll loading starts armed before any list exists.
        loadMoreAllowed = true;
        findViews();
        // Without extras no tag is known, so no request is made and the failed layout is shown
        // instead.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mTabTag = bundle.getString(RecommendActivity.TAG);
            refresh(mTabTag);
        } else {
            showFailedView();
        }
    }

    private void findViews() {
        // The title bar from the shared layout is hidden here.
        RelativeLayout titlelayout = (RelativeLayout) findViewById(R.id.title_bar_layout);
        titlelayout.setVisibility(View.GONE);
        mRecommendListView = (LoadingListView) findViewById(R.id.recommend_listview);
        // The failed layout and its refresh button belong to the LoadingListView.
        loadFailedView = mRecommendListView.getmLoadingFailedLayout();
        refreshBtn = (Button) loadFailedView.findViewById(R.id.refresh_btn);

        mRecommendListView.getListView().setOnItemClickListener(this);
        mRecommendListView.getListView().setOnScrollListener(listViewScrollListener);
        mRecommendListView.getLoadingMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A page is requested only when onClickDefaultMoreLayout returns true; the token
                // is recomputed first so it matches the current row count.
                if (mRecommendListView.onClickDefaultMoreLayout()) {
                    setPageStart();
                    startLoadingMoreTask(getBookRecommendUrl(mTabTag, mPageSize));
                }
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the loading state before refresh starts a new first-page request.
                mRecommendListView.showLoading();
                refresh(mTabTag);
            }
        });
    }


    @Override
    public boolean onCreateOptionsNeteaseMenu(Menu menu) {
        // Adds a refresh entry, then lets the grandparent OnLineMainActivity add its items; the
        // cast expects this activity to be nested two levels under it.
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh_button).setIcon(
                R.drawable.icon_refresh);
        ((OnLineMainActivity) getParent().getParent()).onCreateOptionsNeteaseMenu(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The grandparent sees the selection first; refresh is handled here only when it returns
        // false, and true is returned either way.
        if (!((OnLineMainActivity) getParent().getParent())
                .onMenuItemSelected(featureId, item)) {
            switch (item.getItemId()) {
                case MENU_REFRESH:
                    mRecommendListView.showLoading();
                    refresh(mTabTag);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void refresh(String refreshTag) {
        // A null or empty tag makes refresh do nothing, leaving the current view unchanged.
        if (!TextUtils.isEmpty(refreshTag)) {
            mPageStart = 0;
            mPageSize = "";
            mRecommendListView.hideLoadingMoreLayout();
            // Deleting this type's stored rows first discards earlier pages before the first page
            // is requested again.
            getContentResolver().delete(BookContentProvider.RecommendDbHelper.getUri(),
                    "type = ?", new String[] {
                        refreshTag
                    });
            startLoadingTask(getBookRecommendUrl(refreshTag, ""));

        }
    }

    private void startLoadingTask(BookRecommend.RecommendUrlInfo urlinfo) {
        // Cancels any running first-page and load-more task before a new first page starts.
        cancelLoadingTask();
        mRecommendTask = new RecommendTask(mContext, DataAsyncTask.TASK_GET_BOOK_RECOMMEND, this);
        mRecommendTask.execute(urlinfo);
    }

    private void startLoadingMoreTask(BookRecommend.RecommendUrlInfo urlinfo) {
        // Unlike startLoadingTask, this cancels nothing; it only replaces the reference.
        mRecommendMoreTask = new RecommendTask(mContext, DataAsyncTask.TASK_GET_BOOK_RECOMMEND_MORE, this);
        mRecommendMoreTask.execute(urlinfo);
    }

    @Override
    public void onPreExecute(int what) {
        super.onPreExecute(what);
        // Only the first-page load switches to the loading state; load-more requests keep the list
        // on screen.
        switch (what) {
            case DataAsyncTask.TASK_GET_BOOK_RECOMMEND:
                mRecommendListView.showLoading();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPostExecute(int what, Object result) {
        super.onPostExecute(what, result);
        switch (what) {
            case DataAsyncTask.TASK_GET_BOOK_RECOMMEND:
                // A null result means the first page failed, so the failed layout with its refresh
                // button is shown.
                if (result == null) {
                    showFailedView();
                } else {
                    showListView();
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The result's string form is the type filter, so the rows shown are those of
                    // the type the task reports.
                    cursor = getContentResolver().query(BookContentProvider.RecommendDbHelper.getUri(),
                            PROJECTION,
                            "type = ?", new String[] {
                                result.toString()
                            }, null);
                    // Built with the fresh cursor from the query above; the previous one was closed
                    // before it.
                    mRecommendAdapter = new RecommendAdapter(this, cursor, true);
                    setListAdapter();
                }
                break;
            case DataAsyncTask.TASK_GET_BOOK_RECOMMEND_MORE:
                // Scroll loading is re-armed whatever the outcome.
                loadMoreAllowed = true;
                // A null result counts as the end of the list when the network is available and as
                // a failure when it is not; an empty string also means no more content, and any
                // other result just hides the footer.
                if (result == null) {
                    if (NetUtils.isAvailable(mContext)) {
                        noMoreNotify();
                    } else {
                        noMoreErrorNotify();
                        mRecommendListView.hideLoadingMoreLayout();
                    }
                } else if (result.toString().equals("")) {
                    noMoreNotify();
                } else {
                    mRecommendListView.hideLoadingMoreLayout();
                }
                break;

            default:
                break;
        }
    }

    private void noMoreNotify() {
        // Shows a tip, hides the footer and recomputes the page token from the current row count.
        Tips(R.string.no_more_content);
        mRecommendListView.hideLoadingMoreLayout();
        setPageStart();
    }

    private void noMoreErrorNotify() {
        // Unlike noMoreNotify, this leaves hiding the footer to the caller.
        Tips(R.string.load_failed);
        setPageStart();
    }

    private void cancelLoadingTask() {
        if (mRecommendTask != null) {
            mRecommendTask.cancel(true, true);
        }
        mRecommendTask = null;
        if (mRecommendMoreTask != null) {
            mRecommendMoreTask.cancel(true, true);
            // a cancelled load-more never posts, so scroll loading is re-armed here
            loadMoreAllowed = true;
        }
        mRecommendMoreTask = null;
    }

    /**
     * Fills the URL info of a new BookRecommend with type and start token; only that URL info is
     * returned.
     */
    private BookRecommend.RecommendUrlInfo getBookRecommendUrl(String recommendType, String recommendPageStart) {
        BookRecommend bookRecommend = new BookRecommend();
        BookRecommend.RecommendUrlInfo urlinfo = bookRecommend.mRecommendUrlInfo;
        urlinfo.setmType(recommendType);
        urlinfo.setmStart(recommendPageStart);
        return urlinfo;
    }

    private void showFailedView() {
        mRecommendListView.showLoadingFailed();
    }

    private void setPageStart() {
        // Opens a cursor for mTabTag when none is open, for example before the first page has
        // posted.
        if (cursor == null || cursor.isClosed()) {
            cursor = getContentResolver().query(BookContentProvider.RecommendDbHelper.getUri(), PROJECTION,
                    "type = ?", new String[] {
                        mTabTag
                    }, null);
        }
        // With a page length of 10 and 25 rows, ceil(2.5) is 3, plus 1 gives "_04"; 0 rows give
        // "_01". Two-digit pages keep the leading 0, so page 11 gives "_011".
        mPageStart = cursor.getCount();
        mPageSize = "_0"
                + (((int) Math.ceil(mPageStart / (float) RecommendTask.RECOMMEND_PAGE_LENGTH)) + 1);
    }

    private void setRecommendContentView() {
        setContentView(R.layout.recommend_list_activity);
    }

    /**
     * Ends the more button's clicked state in the LoadingListView.
     */
    protected void finishClickMoreNotify() {
        mRecommendListView.finishClickDefaultMoreLayout();
    }

    private AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
        // Index of the last visible row as last reported by onScroll.
        int lastVisibleIndex = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The decrement and increment cancel out, so lastIndex equals the adapter count, and
            // lastVisibleIndex matches it only when the footer row past the last item is visible.
            int lastIndex = mRecommendAdapter.getCount() - 1; // listview计数从0开始
            lastIndex += 1;
            // The loading footer is shown on every scroll state change, before the end check.
            mRecommendListView.showLoadingMoreLayout();
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && lastVisibleIndex == lastIndex) {
                // The loadMoreAllowed flag allows only one load-more request at a time; it is set back to
                // true when the load-more task posts its result or is cancelled.
                if (loadMoreAllowed) {
                    loadMoreAllowed = false;
                    setPageStart();
                    startLoadingMoreTask(getBookRecommendUrl(mTabTag, mPageSize));
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // For example, rows 5 to 14 visible give 5 + 10 - 1 = 14.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - 1 ;
        }

    };

    private void setListAdapter() {
        // A null adapter leaves the list unbound.
        if (mRecommendAdapter != null) {
            mRecommendListView.getListView().setAdapter(mRecommendAdapter);
        }
        // A missing or empty adapter hides the load-more footer, since there is nothing to page
        // after.
        if (mRecommendAdapter == null || mRecommendAdapter.getCount() == 0) {
            mRecommendListView.hideLoadingMoreLayout();
        }
    }

    private void showListView() {
        mRecommendListView.showListView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This local cursor shadows the field; the clicked item is cast to a Cursor and read at
        // the INDEX_ positions.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // A null or empty cursor opens no details screen.
        if (cursor != null && cursor.getCount() != 0) {
            Intent intent = new Intent(mContext,
                    BookDetailsActivity.class);
            intent.putExtra("bid", cursor.getString(INDEX_BID));
            intent.putExtra("tag", cursor.getString(INDEX_TAG));
            intent.putExtra("bname", cursor.getString(INDEX_NAME));
            intent.putExtra("author", cursor.getString(INDEX_AUTHOR));
            intent.putExtra("book_img", cursor.getString(INDEX_IMG));
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to a failed tab retries the first page automatically.
        if (mRecommendListView.getLoadingFailedVisibility() == View.VISIBLE) {
            refresh(mTabTag);
        }
        Logger.i("RecommendListActivity is onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each first-page load closes the cursor it replaces; the last one is closed here.
        if (cursor != null) {
            cursor.close();
        }
        // Outstanding tasks are cancelled after the cursor is closed.
        cancelLoadingTask();
        // Clears the static reference only if no newer instance has replaced it.
        if (recommendListActivityInstance == this) {
            recommendListActivityInstance = null;
        }
    }

}
