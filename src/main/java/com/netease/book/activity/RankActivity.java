/*
 * Shows a fixed list of four rankings and opens RankListActivity for the one tapped. initData
 * builds the Rank items, RankAdapter shows their names, and onItemClick passes the chosen item's
 * spec id and name as extras and records an analytics event. Menu handling is forwarded to the
 * parent activity, which must be an OnLineMainActivity for the casts to succeed.
 */
package com.netease.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.view.LoadingListView;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜主界面
 */
public class RankActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Extra key for the rank's display name; the spec id goes under the TAG key.
	 */
	public final static String RANK_NAME = "rank_name";
	/**
	 * Initial capacity of the list; initData adds exactly this many items.
	 */
	public static final int RANK_AMOUNT = 4;
	/**
	 * The spec ids are stored in Rank.id, sent to RankListActivity under the TAG key, and used as
	 * the analytics event value.
	 */
	public static final String WEEK_SPEC = "week";
	public static final String MONTH_SPEC = "month";
	public static final String NEWBOOK_SPEC = "new";
	public static final String ORIGINAL_SPEC = "original";
	public static final String TAG = "RankActivity";

	private RankActivity mContext;

	private RankAdapter mRankAdapter;

	private List<Rank> list;

	private LoadingListView mRankListView;

	private Button bookShelf;

	private RelativeLayout titleBarLayout;

	private final static int MENU_REFRESH = 1;
	
	/**
	 * Analytics event id, logged together with the spec on each item click.
	 */
	public final static String EVENT_ID = "rank";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_activity);
		mContext = this;
		// findViews must run first so mRankListView exists for setListAdapter, and initData must
		// run before the adapter is built from list.
		findViews();
		initData();
		mRankAdapter = new RankAdapter(this, list);
		setListAdapter();
		// The list is fixed, so the load-more footer of LoadingListView is removed.
		mRankListView.getListView().removeFooterView(
				mRankListView.getLoadingMoreLayout());
	}

	private void initData() {
		list = new ArrayList<Rank>(RANK_AMOUNT);
		Rank r = new Rank();
		r.setId(WEEK_SPEC);
		r.setName(getString(R.string.rank_week));
		list.add(r);
		r = new Rank();
		r.setId(MONTH_SPEC);
		r.setName(getString(R.string.rank_month));
		list.add(r);
		r = new Rank();
		r.setId(NEWBOOK_SPEC);
		r.setName(getString(R.string.rank_new_book));
		list.add(r);
		r = new Rank();
		r.setId(ORIGINAL_SPEC);
		r.setName(getString(R.string.rank_network));
		list.add(r);
	}

	private void findViews() {
		((TextView) findViewById(R.id.tab_title))
				.setText(R.string.tab_rank);
		bookShelf = (Button) findViewById(R.id.book_shelf);
		titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_layout);
		mRankListView = (LoadingListView) findViewById(R.id.rank_listview);
		mRankListView.getListView().setOnItemClickListener(mContext);
		bookShelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, LocalShelfActivity.class);
				startActivity(i);
			}
		});
		// Tapping the title bar scrolls the list back to its first row.
		titleBarLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListView lv = mRankListView.getListView();
				if (lv != null)
					lv.setSelection(0);
			}
		});
	}

	/**
	 * Both menu callbacks forward to the parent and always return true, whatever the parent
	 * returns.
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

	private void setListAdapter() {

		if (mRankAdapter != null) {
			mRankListView.getListView().setAdapter(mRankAdapter);
		}
	}

	/**
	 * Adapter over the same list object built by initData; getItemId is simply the position.
	 */
	public class RankAdapter extends BaseAdapter {

		private List<Rank> list;

		private LayoutInflater mInflater;

		private Context mContext;

		public RankAdapter(Context context, List<Rank> list) {
			this.mContext = context;
			this.list = list;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated and given a ViewHolder only once; recycled views reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rank_item, null);
				ViewHolder holder = new ViewHolder();
				holder.rankName = (TextView) convertView
						.findViewById(R.id.rank_name);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			Rank item = (Rank) getItem(position);
			holder.rankName.setText(item.getName());
			return convertView;
		}

		private class ViewHolder {
			TextView rankName;
		}
	}

	public class Rank {

		private String id;
		private String name;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition returns the adapter's Rank for this row; nothing is started if it is
		// null.
		Rank item = (Rank) parent.getItemAtPosition(position);
		Intent i;
		if (item != null) {
			i = new Intent(mContext, RankListActivity.class);
			Bundle b = new Bundle();
			String spec = item.getId();
			// The receiving activity must read the extras under the same strings, TAG and
			// RANK_NAME.
			b.putString(TAG, spec);
			b.putString(RANK_NAME, item.getName());
			i.putExtras(b);
			startActivityForResult(i, 0);
			MobileAgent.setEvent(mContext,EVENT_ID, spec);
		}
	}
}
