/*
 * Shows the book categories for one tab, identified by a tid read from the launching intent under
 * CategoryTabdActivity.TAG. The list is fetched by CategoryTask, and onPreExecute and
 * onPostExecute switch the LoadingListView between its loading, list and failure states. A reload
 * can come from the failure view's refresh button, from the menu, or from onResume while the
 * failure layout is still visible. The options menu is shared with the OnLineMainActivity two
 * levels up the activity-parent chain. Tapping a category opens CategoryListActivity with that
 * category's id and name.
 */
package com.netease.book.activity.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.netease.book.R;
import com.netease.book.activity.CategoryTabdActivity;
import com.netease.book.activity.OnLineMainActivity;
import com.netease.book.adapter.CategoryAdapter;
import com.netease.book.model.BookCategory;
import com.netease.book.task.CategoryTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.view.LoadingListView;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.activity.BaseActivity;

import java.util.List;

public class CategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * Holds this activity, and is used both as the Context and as the item-click listener.
	 */
	private CategoryActivity mContext;
	public LoadingListView mCategoryListView;
	private CategoryTask mCategoryTask;

	private View loadFailedView;
	private Button refreshBtn;
	private CategoryAdapter mCategoryAdapter;
	
	/**
	 * Substituted into the category-page address template; it is set only when the intent carries
	 * extras.
	 */
	private String mTid;
	
	public final static int REQUEST_CODE = 0x00;
	private static final int MENU_REFRESH = 1001;
	
	public static final String EVENT_ID = "category";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_activity);
		mContext = this;
		findViews();
		Bundle data = getIntent().getExtras();
		
		if(data != null){
			mTid = data.getString(CategoryTabdActivity.TAG);
			startLoadingTask( String.format("http://c.example/book/category/%s/cover.html", mTid));
		}else{
			// With no extras there is no tid to load, so the failure view with its refresh button
			// is shown instead.
			showFailedView();
		}
		
	}
	
	
	private void findViews(){
		mCategoryListView = (LoadingListView) findViewById(R.id.category_listview);
		loadFailedView = mCategoryListView.getmLoadingFailedLayout();
		refreshBtn = (Button) loadFailedView.findViewById(R.id.refresh_btn);
		mCategoryListView.getListView().setOnItemClickListener(mContext);
		mCategoryListView.hideLoadingMoreLayout();
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCategoryListView.showLoading();
				startLoadingTask(String.format("http://c.example/book/category/%s/cover.html", mTid));
			}
		}) ;
	}
	
	
	/**
	 * 创建菜单
	 */
	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, R.string.refresh_button).setIcon(R.drawable.icon_refresh);
        ((OnLineMainActivity)getParent().getParent()).onCreateOptionsNeteaseMenu(menu);
		return true;
	}

	/**
	 * 菜单事件
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The shared grandparent menu gets the item first. The local refresh runs only when that
		// call returns false, and the event is always reported as consumed.
		boolean result = ((OnLineMainActivity)getParent().getParent()).onMenuItemSelected(featureId, item);
		
		if(!result)
		{
			switch (item.getItemId()) {
	        case MENU_REFRESH:
				mCategoryListView.showLoading();
	        	startLoadingTask(String.format("http://c.example/book/category/%s/cover.html", mTid));
	            break;
	        }
		}
		
		return true;
	}
	
	/**
	 * 加载网络数据
	 * @param url
	 */
	private void startLoadingTask(String url) {
		// The previous task is cancelled and dropped first, so only the newest CategoryTask is
		// held and later cancelled in onDestroy.
		cancelLoadingTask();
		mCategoryTask = new CategoryTask(mContext,DataAsyncTask.TASK_GET_BOOK_CATEGORY,this);
		mCategoryTask.execute(new String[] {url});
	}
	
	/**
	 * 取消loading事件
	 */
	private void cancelLoadingTask(){
		if(mCategoryTask != null){
			mCategoryTask.cancel(true, true);
		}
		mCategoryTask = null;
	}
	
	/**
	 * 显示加载失败
	 */
	private void showFailedView() {
		mCategoryListView.showLoadingFailed();
	}

	@Override
	public void onPreExecute(int what) {
		super.onPreExecute(what);
		switch (what) {
		case DataAsyncTask.TASK_GET_BOOK_CATEGORY:
			mCategoryListView.showLoading();
			break;
		}
	}
	
	@Override
	public void onPostExecute(int what, Object result) {
		super.onPostExecute(what, result);
		switch (what) {
		case DataAsyncTask.TASK_GET_BOOK_CATEGORY:
			if(result == null){
				showFailedView();
			}else{
				mCategoryListView.showListView();
				List<BookCategory> list = (List<BookCategory>)result;
				// An empty list shows the list view but leaves any earlier adapter in place.
				if(list.size() > 0){
					mCategoryAdapter = new CategoryAdapter(mContext, list);
					setListAdapter();
				}
			}
			
			break;
		}
	}
	
	private void setListAdapter(){
		if(mCategoryAdapter != null){
			mCategoryListView.hideLoadingMoreLayout();
			mCategoryListView.getListView().setAdapter(mCategoryAdapter);
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BookCategory category = (BookCategory) parent.getItemAtPosition(position);
		if (category != null) {
			Intent intent = new Intent(mContext, CategoryListActivity.class);
			Bundle bundle = new Bundle();
			String tag = category.getCategoryName();
			bundle.putString("tid",category.getCid());
			bundle.putString("tid_name", tag);
			intent.putExtras(bundle);
			// The clicked category's id and display name travel to CategoryListActivity as the tid
			// and tid_name extras.
			startActivityForResult(intent, REQUEST_CODE);
            // An analytics event is logged under the category event id with the category name as
            // its value.
            MobileAgent.setEvent(mContext, EVENT_ID,tag);
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The load is retried on resume only while the failure layout is showing, so returning to
		// a loaded list does not refetch.
		if(mCategoryListView.getLoadingFailedVisibility() == View.VISIBLE){
			startLoadingTask( String.format("http://c.example/book/category/%s/cover.html", mTid));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelLoadingTask();
	}
	
	



	
}
