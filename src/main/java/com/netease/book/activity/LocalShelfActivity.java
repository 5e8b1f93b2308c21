package com.netease.book.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.netease.book.R;
import com.netease.book.adapter.LocalShelfAdapter;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.book.view.Indicator;
import com.netease.book.view.SlideGridView;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The bookshelf: pages of 3 x 3 slots holding the local books, the downloads and empty places.
 */
public class LocalShelfActivity extends BaseActivity {

	private Context mContext;

	private ContentResolver mResolver;

	private SlideGridView gridView;

	private Indicator indicator;

	private LocalShelfAdapter mAdapter;

	private ArrayList<LocalBook> mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_shelves);
		mContext = this;
		mResolver = getContentResolver();
		setUpViews();
		init();
		registerCloudReceiver();
	}

	private void setUpViews() {
		gridView = (SlideGridView) findViewById(R.id.gride);
		indicator = (Indicator) findViewById(R.id.page_widget);
		gridView.setIndicator(indicator);

		((Button) findViewById(R.id.mode_switcher)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, LocalListActivity.class));
				finish();
			}
		});
		((Button) findViewById(R.id.online_library)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, OnLineMainActivity.class));
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openBook(mData.get(position));
			}
		});
	}

	private void init() {
		if (PrefHelper.getBoolean(mContext, "first_open_app", true)) {
			copyGuideBook();
			mData = BookUtils.initFirstShelf(mContext);
			PrefHelper.putBoolean(mContext, "first_open_app", false);
			BookUtils.markPositions(mData);
		} else {
			Pair<ArrayList<LocalBook>, Integer> books = BookUtils.getBookListAndCount(mContext, mResolver);
			mData = books.first;
			BookUtils.checkLocalBooks(mContext, mResolver, mData);
		}
		mAdapter = new LocalShelfAdapter(mContext, mData.size(), mData);
		gridView.setAdapter(mAdapter);
	}

	/**
	 * The guide book's text ships with the app; it goes where LocalBook looks for it.
	 */
	private void copyGuideBook() {
		File file = new File(Constant.FILE_DIR_BOOK_TXT + getString(R.string.guide_book_id) + ".txt");
		file.getParentFile().mkdirs();
		try {
			InputStream in = getAssets().open("guide_book.txt");
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cloud sync put the user's books into the shelf ("cloud_done"), or a logout switched the
	 * shelf back to the device's own table ("logout"): the shelf is read again.
	 */
	private BroadcastReceiver mCloudReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mData = BookUtils.getBookListAndCount(mContext, mResolver).first;
			mAdapter = new LocalShelfAdapter(mContext, mData.size(), mData);
			gridView.setAdapter(mAdapter);
		}
	};

	private void registerCloudReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cloud_done");
		filter.addAction("logout");
		registerReceiver(mCloudReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCloudReceiver);
	}

	private void openBook(LocalBook book) {
		if (!"book".equals(book.getType())) {
			return;
		}
		Intent intent;
		if (book.getFormatType() == 3) {
			intent = new Intent(mContext, ComicActivity.class);
		} else {
			intent = new Intent(mContext, ReadBookActivity.class);
		}
		intent.putExtra("parcelable_data_item", book);
		startActivity(intent);
	}
}
