/*
 * Shows one book's bookmarks of one type from the bookmarks content provider, newest read first,
 * or an empty-state image when there are none. When cloud sync is on, a worker thread rewrites the
 * book's local marks from the list the cloud returns and then posts UPDATE_LIST. The handler for
 * that message re-queries only if no adapter was built at start. Tapping a mark broadcasts its
 * book id and start offset to the text or comic reader and closes the screen. The menu clears all
 * marks of the book and type in the background.
 */
package com.netease.book.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.netease.book.R;
import com.netease.book.adapter.BookMarkAdapter;
import com.netease.book.app.BookApplication;
import com.netease.book.db.BookContentProvider;
import com.netease.book.db.BookDatabaseHelper;
import com.netease.book.model.BookMark;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.util.Logger;
import com.netease.util.activity.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class BookMarkActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Column indexes into PROJECTION. They must stay in the same order as its names, since cursor
	 * reads use these positions.
	 */
	public static final int INDEX_ID = 0;  
	public static final int INDEX_BOOK_ID = 1;
	public static final int INDEX_BOOK_PROGRESS = 2;
	public static final int INDEX_READ_DATE = 3;
	public static final int INDEX_CONTENT = 4;
	public static final int INDEX_MARK_BEGIN = 5;
	public static final int INDEX_TYPE = 6;
	public static final int INDEX_BOOKMARK_ID = 7;
	
	
	
	public static final int MENU_DELETE = Menu.FIRST;

	// 更新列表
	private static final int UPDATE_LIST = 0;
	public static final String[] PROJECTION = new String[] { 
		"_id", "book_id", "book_progress",
		"read_date", "content", 
		"mark_begin", "type", "bookmark_id"};
	private BookMarkActivity mContext;
	private ListView listView;
	private BookMarkAdapter bookMarkAdapter;
	private Cursor cursor;
	private String mBookId;
	private ImageView noBookMarkImg;
	private int mType;
	private ProgressDialog dialog;
	private int bookLength;
	private CloudSync mCloud;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_list);
		mContext = this;
		mCloud = new CloudSync(mContext);
		listView = (ListView) findViewById(R.id.bookmark);
		listView.setOnItemClickListener(this);
		noBookMarkImg = (ImageView) findViewById(R.id.no_book_mark);
		dialog = new ProgressDialog(mContext);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		Bundle bundle = getIntent().getExtras();
		mType = bundle.getInt("type");
		mBookId = bundle.getString("book_id");
		bookLength = bundle.getInt("book_length");
		// Rows are filtered by book id and type, with the type passed as its decimal string.
		cursor = getContentResolver().query(BookContentProvider.BookMarksDbHelper.getUri(), 
				PROJECTION, "book_id =? and type = ?", 
				new String[] {mBookId,new Integer(mType).toString()}, 
				"read_date desc ");
		if (cursor.getCount() > 0) {
			bookMarkAdapter = new BookMarkAdapter(this,cursor);
			if ( bookMarkAdapter != null){
				listView.setAdapter(bookMarkAdapter);
			}
		}else{
			noBookMarkImg.setVisibility(View.VISIBLE);
		}	
		
		if (mCloud.isCloudOpen()) {
			// The sync does its database work off the UI thread. The finishing message goes
			// through UIHandler, so list updates run on the main thread where the handler was
			// created.
			new Thread() {
				public void run() {
					cloudSyncBookMarks();
					UIHandler.sendEmptyMessage(UPDATE_LIST);
				};
			}.start();
		}
		
		
	}


	private Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LIST:
				// When an adapter already exists, this message changes nothing. Only an empty
				// start is replaced by a fresh query, and the old cursor is closed first.
				if (bookMarkAdapter == null) {
					cursor.close();
					cursor = getContentResolver().query(BookContentProvider.BookMarksDbHelper.getUri(),
							PROJECTION, "book_id =? and type = ?",
							new String[] { mBookId,
									new Integer(mType).toString() },
							"read_date desc ");
					if (cursor.getCount() > 0) {
						noBookMarkImg.setVisibility(View.GONE);
						bookMarkAdapter = new BookMarkAdapter(mContext,cursor);
						if (bookMarkAdapter != null) {
							listView.setAdapter(bookMarkAdapter);
						}
							bookMarkAdapter.notifyDataSetChanged();						
					}	
				}
				break;
			}
		}
	};
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Logger.i("bookMark is click");
		Cursor markCursor = (Cursor)parent.getItemAtPosition(position);
		if (markCursor != null && markCursor.getCount() != 0) {
			Intent intent = null;
			// Type 0 goes to the reader and type 3 to the comic reader; any other type leaves
			// intent null and sends nothing.
			if(mType == 0) {
				intent = new Intent(ReadBookActivity.INTENT_FILTER_BOOK_MARK);	
			}else if (mType == 3) {
				intent = new Intent(ComicActivity.COMIC_INTENT_FILTER_BOOK_MARK);
			}
			if (intent != null) {
				intent.putExtra("book_id", markCursor.getString(INDEX_BOOK_ID));
				intent.putExtra("mark_begin", markCursor.getInt(INDEX_MARK_BEGIN));
				sendBroadcast(intent);
			}
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The delete entry is disabled while the current cursor, from creation or from the last
		// refresh, has no rows.
		if (cursor.getCount() <= 0) {
			menu.findItem(MENU_DELETE).setEnabled(false);
		}
		return true;
	}


	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete_readmark);
		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case MENU_DELETE:
			deleteAllBookMark();
			break;

		default:
			break;
		}
		// res is never set, so this returns false after handling the item.
		return res;
	}
	
	
	
	/**
	 * 清空书签
	 */
	private void deleteAllBookMark() {
		final ContentResolver resolver = getContentResolver();
		((BookApplication)getApplication()).postExe(new Runnable(){
			@Override
			public void run() {				
				// Runs through the application's postExe, so the list refresh and empty image
				// below happen without waiting for the deletion.
				BookUtils.deleteBookMark(resolver, BookContentProvider.BookMarksDbHelper.getUri(), mBookId, mType);
				Tips(R.string.remove_all_bookmark);
			}
		});
		bookMarkAdapter.notifyDataSetChanged();
		noBookMarkImg.setVisibility(View.VISIBLE);
	
	}	
	
	//云端同步书签
	private void cloudSyncBookMarks() {
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sTblBookMarks = "t_book_marks";
		db.beginTransaction();
		// All reads and writes here share one transaction. The book's rows are deleted and
		// rewritten only when the returned list is non-empty; otherwise local marks stay as they
		// are.
		ArrayList<BookMark> list = mCloud.getLatestMarks(BookUtils.getBookMarks(db, mBookId), mBookId);
		int size = list.size();
		if (size > 0) {
			String whereClause = "book_id=?";
			String[] whereArgs = { mBookId };
			// Removes this book's rows of every type, since only book_id is matched.
			db.delete(sTblBookMarks, whereClause, whereArgs);
			for (int i = 0; i < size; i++) {
				BookMark bm = list.get(i);
				bm.setIcon(getNewBookMarkIco());
				int markBegin = bm.getMarkBegin();
				// Progress is markBegin over bookLength, shown with one decimal. For example, 2500
				// of 10000 gives 0.25, formatted as "25.0%". A begin at or past the length is
				// clamped to "100.0%".
				float percent = (float) (markBegin * 1.0 / bookLength);
				if (markBegin >= bookLength) {
					percent = 1;
				}
				DecimalFormat decimalFormat = new DecimalFormat("#0.0");
				bm.setBookProgress(decimalFormat.format(percent * 100.0F) + "%");
				ContentValues v = bm.generateContentValues();
				db.insert(sTblBookMarks, null, v);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.close();
		db.close();
	}
	
	
	/**
	 * 获取个新的书签图标
	 */
	private int getNewBookMarkIco() {
		// nextInt(6) yields 0 to 5. Zero keeps the default icon0, so each of the six icons is
		// equally likely.
		int index = new Random().nextInt(6);
		int ico =  R.drawable.book_mark_icon0;
		switch (index) {
		case 1:
			ico = R.drawable.book_mark_icon1;
			break;
		case 2:
			ico = R.drawable.book_mark_icon2;
			break;
		case 3:
			ico = R.drawable.book_mark_icon3;
			break;
		case 4:
			ico = R.drawable.book_mark_icon4;
			break;
		case 5:
			ico = R.drawable.book_mark_icon5;
			break;
		default:
			break;
		}
		return ico;
	}
	
	
	
	
	
	@Override
	protected void onDestroy() {
		// UIHandler may have replaced the cursor, so whichever cursor the field holds now is the
		// one closed here.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
	
	
	
	
	

}
