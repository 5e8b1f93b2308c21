package com.netease.book.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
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
		openPushedBook(getIntent());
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

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openPushedBook(intent);
	}

	/**
	 * A push notification (PushService) opens the shelf with from_push and the book's bid; the
	 * book's details are shown over the shelf. The update notification's noticefy only brings the
	 * shelf to the front.
	 */
	private void openPushedBook(Intent intent) {
		if (intent.getBooleanExtra("from_push", false)) {
			Intent details = new Intent(mContext, BookDetailsActivity.class);
			details.putExtra("bid", intent.getStringExtra("bid"));
			startActivity(details);
		}
	}

	private static final int MENU_EDIT = 0;
	private static final int MENU_SEARCH = 1;
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_PERSON_CENTER = 3;
	private static final int MENU_ABOUT = 4;

	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.menu_local_shelf_edit).setIcon(R.drawable.icon_edit);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search).setIcon(R.drawable.icon_search);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings).setIcon(R.drawable.icon_setting);
		menu.add(Menu.NONE, MENU_PERSON_CENTER, Menu.NONE, R.string.menu_person_center).setIcon(R.drawable.icon_pc);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about).setIcon(R.drawable.icon_info);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case MENU_EDIT:
				// the shelf's edit mode (edit and delete on the shelf)
				break;
			case MENU_SEARCH:
				// list mode with the search box focused and the soft keyboard up
				Intent search = new Intent(mContext, LocalListActivity.class);
				search.putExtra("show_softinput", true);
				startActivity(search);
				finish();
				break;
			case MENU_SETTINGS:
				startActivity(new Intent(mContext, SettingsActivity.class));
				break;
			case MENU_PERSON_CENTER:
				startActivity(new Intent(mContext, PersonalCenterActivity.class));
				break;
			case MENU_ABOUT:
				startActivity(new Intent(mContext, AboutActivity.class));
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
