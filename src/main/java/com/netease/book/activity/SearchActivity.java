/*
 * Runs a paged online book search and lists the results. search() empties the search table, resets
 * mPage and starts a SearchTask for the first page. Scrolling to the footer, or tapping it, starts
 * another SearchTask for page mPage + 1. Both tasks report back through onPreExecute and
 * onPostExecute, which read the static total and pages the task has set. showResult() then
 * requeries the whole table, so the list grows page by page, and tapping a row opens
 * BookDetailsActivity with that book's fields.
 */
package com.netease.book.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.adapter.SearchAdapter;
import com.netease.book.db.BookContentProvider;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.SearchTask;
import com.netease.book.view.LoadingListView;
import com.netease.util.activity.BaseActivity;

/**
 * Online search: a keyword is searched page by page (first page SearchTask.SEARCH_PAGE_START),
 * each page's rows go into the search table and the list shows all rows fetched for the keyword.
 */
public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Number of books and of pages of the current keyword; written by SearchTask.
	 */
	public static int total;
	public static int pages;

	/**
	 * The table's columns without cpage; SearchAdapter reads them by these positions.
	 */
	public static final String[] PROJECTION = new String[] {
		"_id",
		"author",
		"productid",
		"sphoto",
		"name",
		"posttime",
		"keyname",
		"pageview",
		"shortname"
	};

	/**
	 * These are column positions in PROJECTION, used by onItemClick and the adapter; reordering
	 * PROJECTION means renumbering every one of them.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_AUTHOR = 1;
	public static final int INDEX_PRODUCTID = 2;
	public static final int INDEX_SPHOTO = 3;
	public static final int INDEX_NAME = 4;
	public static final int INDEX_POSTTIME = 5;
	public static final int INDEX_KEYNAME = 6;
	public static final int INDEX_PAGEVIEW = 7;
	public static final int INDEX_SHORTNAME = 8;

	/**
	 * The activity itself, handed to listeners and tasks as both context and callback.
	 */
	private SearchActivity mContext;
	private EditText mSearchEdit;
	private ImageButton mSearchBtn;
	private TextView mTotalText;
	private TextView mNoResultTip;
	private LoadingListView mSearchListView;
	private Button refreshBtn;
	private SearchAdapter mSearchAdapter;
	private Cursor cursor;
	/**
	 * The first-page task and the load-more task have separate fields, so cancelLoadingTask can
	 * stop either one.
	 */
	private SearchTask mSearchTask;
	private SearchTask mSearchMoreTask;
	/**
	 * Keyword of the rows on screen; the refresh button searches it again. It stays null until the
	 * first search, and search() then shows the empty-keyword tip.
	 */
	private String mKeyword;
	/**
	 * The last page fetched for mKeyword.
	 */
	private int mPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serach_activity);
		mContext = this;
		findViews();
		// The load-more footer stays hidden until a first page reports that more pages exist.
		mSearchListView.hideLoadingMoreLayout();
	}

	private void findViews() {
		mSearchEdit = (EditText) findViewById(R.id.autotext_search_edit);
		mSearchBtn = (ImageButton) findViewById(R.id.imgbtn_search_submit);
		mTotalText = (TextView) findViewById(R.id.total);
		mNoResultTip = (TextView) findViewById(R.id.no_search_result_tip);
		mSearchListView = (LoadingListView) findViewById(R.id.search_listview);
		// The retry button lives in the list's failure layout, which is shown after a first-page
		// search fails.
		refreshBtn = (Button) mSearchListView.getmLoadingFailedLayout().findViewById(R.id.refresh_btn);

		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(mSearchEdit.getText().toString().trim());
			}
		});
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the keyboard's search action or a hardware Enter press. Only key-down is
				// matched, so one press searches once; returning false leaves other actions to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					search(mSearchEdit.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(mKeyword);
			}
		});
		mSearchListView.getListView().setOnItemClickListener(mContext);
		mSearchListView.getListView().setOnScrollListener(listViewScrollListener);
		mSearchListView.getLoadingMoreButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same gate the scroll listener uses; when it returns false the tap does nothing.
				if (mSearchListView.onClickDefaultMoreLayout()) {
					startLoadingMoreTask();
				}
			}
		});
	}

	/**
	 * Menus are handled by the parent activity; the casts hold only while this screen runs inside
	 * OnLineMainActivity.
	 */
	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		((OnLineMainActivity) getParent()).onCreateOptionsNeteaseMenu(menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		((OnLineMainActivity) getParent()).onMenuItemSelected(featureId, item);
		return true;
	}

	/**
	 * Drops the rows of the previous keyword and fetches the first page of this one.
	 */
	private void search(String keyword) {
		// Callers trim the keyword, so blank input counts as empty here. So does a null keyword
		// from refresh before any search.
		if (TextUtils.isEmpty(keyword)) {
			Tips(R.string.str_search_keyword_null);
			return;
		}
		// Hides the soft keyboard so it does not cover the results.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
		// The old keyword's tasks are cancelled before mKeyword and mPage are reset, since both
		// tasks' results are read against these fields.
		cancelLoadingTask();
		mKeyword = keyword;
		mPage = SearchTask.SEARCH_PAGE_START;
		mSearchListView.hideLoadingMoreLayout();
		// The list shows the whole table, so the previous keyword's rows must be deleted before
		// the first page of the new one is stored.
		getContentResolver().delete(BookContentProvider.SearchDbHelper.getUri(), null, null);
		mSearchTask = new SearchTask(mContext, DataAsyncTask.TASK_ONLINE_SEARCH, this);
		mSearchTask.execute(keyword, String.valueOf(mPage));
	}

	private void startLoadingMoreTask() {
		// pages is a count and mPage an index: with pages = 3, mPage = 1 asks for page 2, while
		// mPage = 2 stops here and hides the footer.
		if (mPage + 1 >= pages) {
			Tips(R.string.no_more_content);
			mSearchListView.hideLoadingMoreLayout();
			return;
		}
		mSearchMoreTask = new SearchTask(mContext, DataAsyncTask.TASK_ONLINE_SEARCH_MORE, this);
		// mPage is advanced in onPostExecute on success, not here, so a failed page is requested
		// again with the same number.
		mSearchMoreTask.execute(mKeyword, String.valueOf(mPage + 1));
	}

	private void cancelLoadingTask() {
		if (mSearchTask != null) {
			mSearchTask.cancel(true, true);
		}
		mSearchTask = null;
		if (mSearchMoreTask != null) {
			mSearchMoreTask.cancel(true, true);
		}
		mSearchMoreTask = null;
	}

	/**
	 * Only a first-page search hides the count and the tip and shows the full loading view; a
	 * load-more shows its progress in the footer.
	 */
	@Override
	public void onPreExecute(int what) {
		super.onPreExecute(what);
		switch (what) {
		case DataAsyncTask.TASK_ONLINE_SEARCH:
			mTotalText.setVisibility(View.GONE);
			mNoResultTip.setVisibility(View.GONE);
			mSearchListView.showLoading();
			break;
		default:
			break;
		}
	}

	/**
	 * A null result is a failed request. Otherwise the result is read as the Integer count of rows
	 * the page brought, with zero or less meaning none.
	 */
	@Override
	public void onPostExecute(int what, Object result) {
		super.onPostExecute(what, result);
		switch (what) {
		case DataAsyncTask.TASK_ONLINE_SEARCH:
			if (result == null) {
				mSearchListView.showLoadingFailed();
			} else {
				mSearchListView.showListView();
				// Runs even for zero rows, so the list reflects the table that search() emptied.
				showResult();
				if (((Integer) result).intValue() <= 0) {
					mNoResultTip.setText(getString(R.string.str_search_no_data_front) + mKeyword);
					mNoResultTip.setVisibility(View.VISIBLE);
				} else {
					mTotalText.setText(getString(R.string.str_search_total, total));
					mTotalText.setVisibility(View.VISIBLE);
					// The footer is offered only when a page after the first exists.
					if (mPage + 1 < pages) {
						mSearchListView.finishClickDefaultMoreLayout();
					}
				}
			}
			break;
		case DataAsyncTask.TASK_ONLINE_SEARCH_MORE:
			if (result == null) {
				Tips(R.string.load_failed);
				// The footer becomes clickable again so the same page can be retried, since mPage
				// did not move.
				mSearchListView.finishClickDefaultMoreLayout();
			} else if (((Integer) result).intValue() <= 0) {
				Tips(R.string.no_more_content);
				mSearchListView.hideLoadingMoreLayout();
			} else {
				// Advanced only here, after the page's rows arrived; the check below then decides
				// whether one more page is left.
				mPage++;
				showResult();
				if (mPage + 1 < pages) {
					mSearchListView.finishClickDefaultMoreLayout();
				} else {
					mSearchListView.hideLoadingMoreLayout();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows every row fetched so far for the keyword, in the order they came.
	 */
	private void showResult() {
		// Each call opens a fresh cursor over every stored row, ordered by _id so pages stay in
		// the order they were inserted.
		cursor = getContentResolver().query(BookContentProvider.SearchDbHelper.getUri(), PROJECTION,
				null, null, "_id");
		if (mSearchAdapter == null) {
			mSearchAdapter = new SearchAdapter(mContext, cursor, true);
			mSearchListView.getListView().setAdapter(mSearchAdapter);
		} else {
			// changeCursor closes the previous cursor, so only the one held in the cursor field is
			// still open, and onDestroy closes it.
			mSearchAdapter.changeCursor(cursor);
		}
	}

	private AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
		// Index of the last row on screen; it is updated on every scroll and checked when
		// scrolling stops.
		int lastVisibleIndex = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The footer is the row after the last result; onClickDefaultMoreLayout lets only one
			// request run at a time.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mSearchAdapter != null
					&& lastVisibleIndex == mSearchAdapter.getCount() && mPage + 1 < pages) {
				if (mSearchListView.onClickDefaultMoreLayout()) {
					startLoadingMoreTask();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// This count includes the footer. With 20 results and rows 15 to 20 visible, 15 + 6 -
			// 1 = 20, which equals the adapter's count and means the footer is in view.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For a cursor adapter the item is the cursor moved to the tapped row; positions with no
		// row give null and are ignored.
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		if (c != null && c.getCount() != 0) {
			Intent i = new Intent(mContext, BookDetailsActivity.class);
			// These keys are read by BookDetailsActivity; the values come from the row's columns
			// via the INDEX constants.
			i.putExtra("bid", c.getString(INDEX_PRODUCTID));
			i.putExtra("tag", c.getString(INDEX_KEYNAME));
			i.putExtra("bname", c.getString(INDEX_SHORTNAME));
			i.putExtra("author", c.getString(INDEX_AUTHOR));
			i.putExtra("book_img", c.getString(INDEX_SPHOTO));
			startActivity(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tasks so they do not report to a destroyed screen, then closes the last
		// cursor.
		cancelLoadingTask();
		if (cursor != null) {
			cursor.close();
		}
	}
}
