/*
 * Shows a paged list of books for one category, named by the tid and tid_name intent extras. Rows
 * are cached in the content provider's category table under type = tid. A refresh deletes those
 * rows and loads the first page, and the list is then redrawn from a cursor over the cached rows.
 * Further pages are requested from the last idle scroll position or from the more button. The next
 * start offset is the cached row count, read by setPageStart. loadMoreAllowed keeps
 * scroll-triggered loads to one at a time, and mCursor is owned here and closed on replacement and
 * in onDestroy.
 */
package com.netease.book.activity.category;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.activity.BookDetailsActivity;
import com.netease.book.adapter.CategoryListlAdapter;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookCategoryList;
import com.netease.book.task.CategoryListTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.view.LoadingListView;
import com.netease.util.activity.BaseActivity;

public class CategoryListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Each INDEX constant is a column position in PROJECTION, and onItemClick reads the cursor by
	 * these positions, so the two must change together.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_AUTHOR = 1;
	public static final int INDEX_BID = 2;
	public static final int INDEX_IMG = 3;
	public static final int INDEX_NAME = 4;
	public static final int INDEX_PID = 5;
	public static final int INDEX_TAG = 6;
	public static final int INDEX_TYPE = 7;

	public static final int MENU_REFRESH = Menu.FIRST;

	public static final String[] PROJECTION = new String[] { "_id", // 0
			"author", // 1
			"bid", // 2
			"img", // 3
			"name", // 4
			"pid", // 5
			"tag", // 6
			"type", // 7
	};

	private LoadingListView mCategoryListView;
	private Button refreshBtn;
	private View loadFailedView;

	private RelativeLayout titleBarLayout;
	protected CategoryListActivity mContext;
	private Button backBtn;
	private Cursor mCursor;
	/**
	 * Offset of the next page. It is reset to 0 by refresh and otherwise set to the number of
	 * cached rows for this tid.
	 */
	private int mPageStart = 0;
	private String mTid;
	private CategoryListTask mCategoryListTask;
	private CategoryListTask mCategoryListMoreTask;
	private CategoryListlAdapter mCategoryListlAdapter;
	/**
	 * Gates only scroll-triggered loads. It is cleared when one starts and set again when a
	 * load-more result arrives or a pending load-more is cancelled.
	 */
	private boolean loadMoreAllowed;

	private String tidName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.category_list_activity);
		loadMoreAllowed = true;
		Bundle bundle = getIntent().getExtras();
		tidName = "";
		if (bundle != null) {
			mTid = getIntent().getStringExtra("tid");
			tidName = getIntent().getStringExtra("tid_name");
			findViews();
			if (!TextUtils.isEmpty(mTid)) {
				refresh(mTid);
			} else {
				showFailedView();
			}
		} else {
			// Without extras the activity shows a tip and closes at once, so findViews never runs.
			Tips(R.string.not_category_info);
			CategoryListActivity.this.finish();
		}
	}

	private void refresh(String tid) {
		mPageStart = 0;
		mCategoryListView.hideLoadingMoreLayout();
		// Clearing the cached rows for this tid first keeps the offset count from including stale
		// rows of an earlier load.
		getContentResolver().delete(
				BookContentProvider.CategoryDbHelper.getUri(), "type = ?",
				new String[] { tid });
		// The first page always starts at 0 and asks for CategoryListTask.CATEGORY_PAGE_LENGTH
		// rows.
		startLoadingTask(getBookCategoryListUrl(tid, mPageStart, CategoryListTask.CATEGORY_PAGE_LENGTH));
	}

	private void startLoadingTask(BookCategoryList.CategoryDetailUrl url) {
		cancelLoadingTask();
		mCategoryListTask = new CategoryListTask(mContext,
				DataAsyncTask.TASK_GET_BOOK_CATEGORYLIST, this);
		mCategoryListTask.execute(new BookCategoryList.CategoryDetailUrl[] {
				url});
	}

	private void startLoadingMoreTask(BookCategoryList.CategoryDetailUrl url) {
		mCategoryListMoreTask = new CategoryListTask(mContext,
				DataAsyncTask.TASK_GET_BOOK_CATEGORYLIST_MORE, this);
		mCategoryListMoreTask
				.execute(new BookCategoryList.CategoryDetailUrl[] {url});
	}

	private void cancelLoadingTask() {
		if (mCategoryListTask != null) {
			mCategoryListTask.cancel(true, true);
		}
		mCategoryListTask = null;
		if (mCategoryListMoreTask != null) {
			mCategoryListMoreTask.cancel(true, true);
			// a cancelled load-more never posts, so scroll loading is re-armed here
			loadMoreAllowed = true;
		}
		mCategoryListMoreTask = null;
	}

	private BookCategoryList.CategoryDetailUrl getBookCategoryListUrl(String tid, int start,
			int length) {
		BookCategoryList bookCategoryList = new BookCategoryList();
		// The returned url object is the one held by a new BookCategoryList, and start and length
		// are stored as strings.
		BookCategoryList.CategoryDetailUrl url = bookCategoryList.categoryDetailUrl;
		url.setType(tid);
		url.setStart(String.valueOf(start));
		url.setLength(String.valueOf(length));
		return url;
	}

	private void finishClickMoreNotify() {
		mCategoryListView.finishClickDefaultMoreLayout();
	}

	private void showFailedView() {
		mCategoryListView.showLoadingFailed();
	}

	protected void findViews() {

		backBtn = (Button) findViewById(R.id.go_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText(R.string.tab_category);
		findViewById(R.id.book_shelf).setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.tab_title);
		title.setText(tidName);
		titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_layout);

		mCategoryListView = (LoadingListView) findViewById(R.id.category_list_listview);
		loadFailedView = mCategoryListView.getmLoadingFailedLayout();
		refreshBtn = (Button) loadFailedView.findViewById(R.id.refresh_btn);

		mCategoryListView.getListView().setOnItemClickListener(mContext);
		mCategoryListView.getListView().setOnScrollListener(
				listViewScrollListener);
		mCategoryListView.getLoadingMoreButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The next page is requested only when onClickDefaultMoreLayout returns
						// true.
						if (mCategoryListView.onClickDefaultMoreLayout()) {
							// The offset is recomputed from the cached row count just before the
							// page request is built.
							setPageStart();
							startLoadingMoreTask(getBookCategoryListUrl(mTid,
									mPageStart, CategoryListTask.CATEGORY_PAGE_LENGTH));
						}
					}
				});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CategoryActivity.class);
				// Returns RESULT_OK to the caller before finishing.
				setResult(Activity.RESULT_OK, intent);
				mContext.finish();
			}
		});

		titleBarLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListView listView = mCategoryListView.getListView();
				if (listView != null) {
					// Tapping the title bar jumps the list back to its first row.
					listView.setSelection(0);
				}
			}
		});

		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCategoryListView.showLoading();
				refresh(mTid);
			}
		});

	}

	/**
	 * 创建菜单
	 */
	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.refresh_button).setIcon(
				R.drawable.icon_refresh);
		return true;
	}

	/**
	 * 菜单事件
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case MENU_REFRESH:
			mCategoryListView.showLoading();
			refresh(mTid);
			break;
		}

		// After the local refresh the item is still passed on to the base class, whose return
		// value is used.
		return super.onMenuItemSelected(featureId, item);
	}

	private AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
		private int itemsLastIndex;

		private int lastVisibleIndex = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// With a count of 20, lastIndex is 20, one past the last adapter row. If
			// firstVisibleItem is 12 and 9 rows are visible, onScroll records 12 + 9 - 1 = 20, so
			// a load starts once scrolling goes idle.
			itemsLastIndex = mCategoryListlAdapter.getCount() - 1;
			int lastIndex = itemsLastIndex + 1;
			// The loading-more footer is shown on every scroll state change and hidden again when
			// a load ends or a page comes back short.
			mCategoryListView.showLoadingMoreLayout();

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& lastVisibleIndex == lastIndex && loadMoreAllowed) {
				// Clearing the flag before starting stops further idle events from starting a
				// second load while this one is in flight.
				loadMoreAllowed = false;
				setPageStart();
				startLoadingMoreTask(getBookCategoryListUrl(mTid, mPageStart,
						CategoryListTask.CATEGORY_PAGE_LENGTH));
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}

	};

	private void setPageStart() {
		// The cursor is queried lazily when it is absent or closed. Its row count becomes the next
		// start; for example, 20 cached rows give a start of 20.
		if (mCursor == null || mCursor.isClosed()) {
			mCursor = getContentResolver().query(
					BookContentProvider.CategoryDbHelper.getUri(), PROJECTION,
					"type = ?", new String[] { mTid }, null);
		}
		mPageStart = mCursor.getCount();
	}

	@Override
	public void onPreExecute(int what) {
		super.onPreExecute(what);
		switch (what) {
		case DataAsyncTask.TASK_GET_BOOK_CATEGORYLIST:
			mCategoryListView.showLoading();
			break;
		}
	}

	@Override
	public void onPostExecute(int what, Object result) {
		super.onPostExecute(what, result);
		switch (what) {
		case DataAsyncTask.TASK_GET_BOOK_CATEGORYLIST:
			// The non-null result is the value used as the type filter for reading the cached
			// rows.
			if (result != null) {
				showListView();
				if (mCursor != null) {
					// The previous cursor is closed before it is replaced, so at most one stays
					// open.
					mCursor.close();
				}
				mCursor = this.getContentResolver().query(
						BookContentProvider.CategoryDbHelper.getUri(),
						PROJECTION, "type = ?",
						new String[] { String.valueOf(result) }, null);
				// A first page shorter than CATEGORY_PAGE_LENGTH means there is nothing more to
				// load, so the footer is hidden.
				if (mCursor.getCount() < CategoryListTask.CATEGORY_PAGE_LENGTH) {
					mCategoryListView.hideLoadingMoreLayout();
				}
				mCategoryListlAdapter = new CategoryListlAdapter(mContext,
						mCursor, true);
				setListAdapter();
			} else {
				showFailedView();
			}
			break;
		case DataAsyncTask.TASK_GET_BOOK_CATEGORYLIST_MORE:
			// Scroll loading is re-armed on every load-more outcome: failure, no more content, or
			// success.
			loadMoreAllowed = true;
			if (result == null) {
				noMoreErrorNotify();
				mCategoryListView.hideLoadingMoreLayout();
			} else if ((String.valueOf(result)).equals("")) {
				noMoreNotify();
			} else {
				mCategoryListView.hideLoadingMoreLayout();
			}
			break;
		}
	}

	private void noMoreNotify() {
		Tips(R.string.no_more_content);
		mCategoryListView.hideLoadingMoreLayout();
		setPageStart();
	}

	private void noMoreErrorNotify() {
		Tips(R.string.load_failed);
		// The offset is recomputed from the cursor so a retry starts from the rows actually
		// cached.
		setPageStart();
	}

	private void setListAdapter() {
		if (mCategoryListlAdapter != null) {
			mCategoryListView.getListView().setAdapter(mCategoryListlAdapter);
		}
		// The footer is hidden when there is no adapter or it has no rows, so an empty category
		// never offers a next page.
		if (mCategoryListlAdapter == null || mCategoryListlAdapter.getCount() == 0) {
			mCategoryListView.hideLoadingMoreLayout();
		}

	}

	private void showListView() {
		mCategoryListView.showListView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter returns its cursor already moved to the clicked row, so the INDEX positions
		// read that row's columns.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		if (cursor != null && cursor.getCount() != 0) {
			Intent intent = new Intent(mContext, BookDetailsActivity.class);
			intent.putExtra("bid", cursor.getString(INDEX_BID));
			intent.putExtra("tag", cursor.getString(INDEX_TAG));
			intent.putExtra("bname", cursor.getString(INDEX_NAME));
			intent.putExtra("author", cursor.getString(INDEX_AUTHOR));
			intent.putExtra("book_img", cursor.getString(INDEX_IMG));
			startActivity(intent);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tasks are cancelled before the cursor they would refresh is closed.
		cancelLoadingTask();
		if (mCursor != null) {
			mCursor.close();
		}
	}
}
