/*
 * Shows one ranking list of books and pages more entries into it on demand. The tab tag and title
 * come from the start intent. Each fetch runs as a RankTask that reports back through onPreExecute
 * and onPostExecute with a task code. A first-page load clears the cached rows for the tag; on
 * success the activity queries the content provider for rows of the returned type and binds them
 * through RankListAdapter. Load-more requests take their offset from the number of cached rows and
 * are started by the scroll listener or the more button. The cursor field is shared by the
 * adapter, the offset calculation and onDestroy.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.adapter.RankListAdapter;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookRank;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.RankTask;
import com.netease.book.view.LoadingListView;
import com.netease.util.activity.BaseActivity;

public class RankListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	protected RankListActivity mContext;
	public final static int MENU_REFRESH = 1;
	
	/**
	 * Columns read from the rank table; the INDEX_ constants below are positions in this array, so
	 * reordering it means renumbering them too.
	 */
	public final static String[] PROJECTION = new String[]{
		"_id",
		"author",
		"bid",
		"img",
		"name",
		"pid",
		"tag",
		"type"
	};

	/**
	 * Column positions within PROJECTION, used by onItemClick to read the clicked row.
	 */
	public final static int INDEX_ID = 0;
	public final static int INDEX_AUTHOR = 1;
	public final static int INDEX_BID = 2;
	public final static int INDEX_IMG = 3;
	public final static int INDEX_NAME = 4;
	public final static int INDEX_PID = 5;
	public final static int INDEX_TAG = 6;
	public final static int INDEX_TYPE = 7;

	private Button backBtn;
	private Button bookShelf;
	private RankTask mRankTask;
	private RankTask mRankMoreTask;
	private LoadingListView mRankListView;
	private Cursor cursor;
	private RankListAdapter mRankAdapter;
	private String mTabTag;
	private String mRankName;
	private RelativeLayout titleBarLayout;
    private View loadFailedView;
    private boolean loadMoreAllowed;
    private Button refreshBtn;
    /**
     * Offset of the next page to request; refresh resets it to 0 and setPageStart sets it to the
     * cached row count.
     */
    private int mPageStart = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// findViews must run before refresh, because refresh and the task callbacks use
		// mRankListView.
		setRankContentView();
		Bundle data = getIntent().getExtras();
        if (data != null) {
        	mTabTag = data.getString(RankActivity.TAG);
        	mRankName = data.getString(RankActivity.RANK_NAME);
        	findViews();
        	refresh(mTabTag);
        } else {
            findViews();
            showFailedView();
        }
        // Allows the scroll listener to start one load-more; it is cleared while a load-more runs
        // and set again when that finishes or is cancelled.
        loadMoreAllowed = true;
	}
	
    private void findViews(){
    	backBtn = (Button)findViewById(R.id.go_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setText(R.string.tab_rank);
        bookShelf = (Button)findViewById(R.id.book_shelf);
        bookShelf.setVisibility(View.GONE);
        TextView title = (TextView)findViewById(R.id.tab_title);
        title.setText(mRankName);
        titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_layout);
        titleBarLayout.setVisibility(View.VISIBLE);
		mRankListView = (LoadingListView) findViewById(R.id.rank_listview);
		loadFailedView = mRankListView.getmLoadingFailedLayout();
		refreshBtn = (Button) loadFailedView.findViewById(R.id.refresh_btn);
		mRankListView.getListView().setOnItemClickListener(mContext);
		mRankListView.getListView().setOnScrollListener(listViewScrollListener);
		// The more button starts a load-more only when the list view accepts the click, and it
		// does not touch loadMoreAllowed.
		mRankListView.getLoadingMoreButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRankListView.onClickDefaultMoreLayout()) {
					setPageStart();
					startLoadingMoreTask(getBookRankUrl(mTabTag, mPageStart, RankTask.RANK_PAGE_LENGTH));
				}
			}
		});
		backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns RESULT_OK to the caller before finishing.
				Intent intent =new Intent(mContext, RankActivity.class);
		    	setResult(RESULT_OK, intent);
		    	mContext.finish();
			}
		});
        bookShelf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i  = new Intent(mContext, LocalShelfActivity.class);
				startActivity(i);
				mContext.finish();	
			}
		});
        // Tapping the title bar scrolls the list back to its first row.
        titleBarLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListView listView = mRankListView.getListView();
				if(listView != null){
					listView.setSelection(0);
				}
			}
		});
        refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRankListView.showLoading();
				refresh(mTabTag);
			}
		});
    }
    /**
     * Tracks the last visible position while scrolling and, when scrolling stops at the end,
     * starts one load-more.
     */
    private AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
    	
    	int lastVisibleIndex = 0;
    	
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		// lastIndex equals the adapter's item count, one past its last item: with 20 rows at
    		// positions 0 to 19, loading starts only when lastVisibleIndex is 20, a row beyond the
    		// adapter's items.
    		int itemsLastIndex =mRankAdapter.getCount()-1;
    		int lastIndex = itemsLastIndex +1;
            // Shows the loading-more row on every scroll state change, not only when a load
            // starts.
            mRankListView.showLoadingMoreLayout();
            if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){   
                // load the next page once the list has come to rest at its end
                if(lastVisibleIndex == lastIndex){
                	if (loadMoreAllowed) {
                		loadMoreAllowed = false;
                		setPageStart();
                		startLoadingMoreTask(getBookRankUrl(mTabTag, mPageStart, RankTask.RANK_PAGE_LENGTH));
					}
                  
                } 
            }                
    	}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Position of the last row on screen, e.g. first 15 with 6 visible gives 20.
			lastVisibleIndex = firstVisibleItem + visibleItemCount -1;
		}
     };
	
	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh_button).setIcon(R.drawable.icon_refresh);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case MENU_REFRESH:
			mRankListView.showLoading();
			refresh(mTabTag);
			break;

		default:
			break;
		}
		// Refresh is handled here and the item is still passed to the base class.
		return super.onMenuItemSelected(featureId, item);
	}
    /**
     * Starts the list over for a tag: drops its cached rows and requests the first page. An empty
     * or null tag does nothing.
     */
    private void refresh(String tag) {
		if (!TextUtils.isEmpty(tag)) {
			mPageStart = 0;
			mRankListView.hideLoadingMoreLayout();
			getContentResolver().delete(BookContentProvider.RankDbHelper.getUri(), "type = ?", new String[]{tag});
			startLoadingTask(getBookRankUrl(tag, 0, RankTask.RANK_PAGE_LENGTH));
		}
    }

    /**
     * Any running load or load-more is cancelled first, so only the newest first-page load reports
     * back.
     */
    private void startLoadingTask(BookRank.RankUrlInfo rankUrlInfo) {
        cancelLoadingTask();
        mRankTask = new RankTask(mContext, DataAsyncTask.TASK_GET_BOOK_RANK, this);
        mRankTask.execute(rankUrlInfo);
    }
    
    private void startLoadingMoreTask(BookRank.RankUrlInfo rankUrlInfo) {
        // Unlike startLoadingTask this does not cancel earlier tasks; the loadMoreAllowed flag and the
        // more button limit overlap.
        mRankMoreTask = new RankTask(mContext, DataAsyncTask.TASK_GET_BOOK_RANK_MORE, this);
        mRankMoreTask.execute(rankUrlInfo);
    }
    
	/**
	 * Only the first-page load shows the full loading view; load-more keeps the list visible.
	 */
	public void onPreExecute(int what) {
		super.onPreExecute(what);
		switch (what) {
			case DataAsyncTask.TASK_GET_BOOK_RANK:{
				mRankListView.showLoading();
				break;
				}
			default:
				break;
		}
	}

	/**
	 * Task results arrive here, keyed by the task code given when the task was created.
	 */
	public void onPostExecute(int what, Object object) {
        super.onPostExecute(what, object);
		switch (what) {
			case DataAsyncTask.TASK_GET_BOOK_RANK: {
				// A null result marks a failed first-page load.
				if (object == null) {
					showFailedView();
				} else {
					showListView();
					if (cursor != null) {
						cursor.close();
					}
					// The result's string form is used as the type value to select the cached
					// rows.
					cursor = getContentResolver().query(BookContentProvider.RankDbHelper.getUri(), PROJECTION, "type = ?",
							new String[] { object.toString() }, null);
					// Fewer rows than one page means the server has no more, so the more row is
					// hidden; e.g. 12 rows against a page length of 20.
					if (cursor.getCount() < RankTask.RANK_PAGE_LENGTH) {
						mRankListView.hideLoadingMoreLayout();
					}
					mRankAdapter = new RankListAdapter(this, cursor, true);
					setListAdapter();
				}
				break;
			}
			case DataAsyncTask.TASK_GET_BOOK_RANK_MORE: {
				// Re-arms scroll loading whatever the load-more outcome.
				loadMoreAllowed = true;
				if (object == null) {
					noMoreErrorNotify();
					mRankListView.hideLoadingMoreLayout();
				} else if (object.toString().equals("")) {
					noMoreNotify();
				} else {
					mRankListView.hideLoadingMoreLayout();
				}
				break;
			}
			default:
				break;
		}
	}

    /**
     * Tells the user the list has ended and recomputes the offset from the cached rows.
     */
    private void noMoreNotify(){
    	Tips(R.string.no_more_content);
    	mRankListView.hideLoadingMoreLayout();
    	setPageStart();
    }
    /**
     * After a failed load-more the offset is recomputed from the cached rows, so a retry asks for
     * the same page again.
     */
    private void noMoreErrorNotify(){
    	Tips(R.string.load_failed);
    	setPageStart();
    }
    private void cancelLoadingTask(){
    	if (mRankTask != null) {
            mRankTask.cancel(true, true);
        }
    	mRankTask = null;
    	if (mRankMoreTask != null) {
    		mRankMoreTask.cancel(true, true);
    		// a cancelled load-more never posts, so scroll loading is re-armed here
    		loadMoreAllowed = true;
        }
    	mRankMoreTask = null;
    }

	/**
	 * Wraps the tag, offset and page length in the URL info that RankTask receives; offset and
	 * length are sent as strings.
	 */
	private BookRank.RankUrlInfo getBookRankUrl(String tag, int pageStart, int pageLength) {
        BookRank rank = new BookRank();
        BookRank.RankUrlInfo info = rank.mRankUrlInfo;
        info.setmType(tag);
		info.setmStart(String.valueOf(pageStart));
		info.setmLength(String.valueOf(pageLength));
        return info;
    }
	
    private void showFailedView() {
    	mRankListView.showLoadingFailed();
    }
    /**
     * Sets the next page offset to the number of cached rows for the current tag, reopening the
     * cursor if it is null or closed. For example, 40 cached rows make the next request start at
     * 40.
     */
    private void setPageStart(){
    	if (cursor==null||cursor.isClosed()) {
    		cursor = getContentResolver().query(BookContentProvider.RankDbHelper.getUri(), PROJECTION, "type = ?",
					new String[] { mTabTag }, null);
		}
		mPageStart = cursor.getCount();
		
	}

	private void setRankContentView() {
		setContentView(R.layout.rank_list_activity);
	}

	protected void finishClickMoreNotify() {
		mRankListView.finishClickDefaultMoreLayout();
	}

	/**
	 * Binds the adapter if there is one, and hides the more row when there is no adapter or it has
	 * no rows.
	 */
	private void setListAdapter() {
		if (mRankAdapter != null) {
			mRankListView.getListView().setAdapter(mRankAdapter);
		}
		if (mRankAdapter == null || mRankAdapter.getCount() == 0) {
			mRankListView.hideLoadingMoreLayout();
		}
	}

	private void showListView() {
		mRankListView.showListView();
	}
	/**
	 * The item at the clicked position is the adapter's cursor moved to that row; its columns are
	 * read with the INDEX_ constants and passed to the details screen.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		if (c != null && c.getCount() != 0) {
			Intent i = new Intent(mContext, BookDetailsActivity.class);
			i.putExtra("bid", c.getString(INDEX_BID));
			i.putExtra("tag", c.getString(INDEX_TAG));
			i.putExtra("bname", c.getString(INDEX_NAME));
			i.putExtra("author", c.getString(INDEX_AUTHOR));
			i.putExtra("book_img", c.getString(INDEX_IMG));
			startActivity(i);
		}
	}
	/**
	 * Closes the shared cursor and cancels both tasks so no callback runs after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor!=null) {
			cursor.close();
		}
		cancelLoadingTask();
	}
	
	
}
