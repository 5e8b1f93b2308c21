/*
 * Shows the local bookshelf as a paged grid backed by mData, a list of LocalBook slots that are
 * books, downloads or empty places, and writes slot changes back through the content resolver.
 * onCreate loads the shelf, copying a guide book on first start, registers receivers for download
 * requests and cloud changes, and wires drag and drop and edit mode. Downloads run one at a time:
 * a queue of slot and book pairs feeds a BookDownload thread, whose progress and outcome reach
 * mDownloadHandler on the main thread, which updates the slot and starts the next one. Deletion
 * runs on a background thread over a copy of mData and swaps the result in through the same
 * handler.
 */
package com.netease.book.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.netease.book.R;
import com.netease.book.adapter.LocalShelfAdapter;
import com.netease.book.download.DownloadProgressListener;
import com.netease.book.download.FileDownloader;
import com.netease.book.interfaces.DataMove;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.book.task.CloudTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.ImageLoadingTask;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.book.util.Constant;
import com.netease.book.util.ZipUtils;
import com.netease.book.view.DragLayer;
import com.netease.book.view.Indicator;
import com.netease.book.view.SlideGridView;
import com.netease.book.view.SlidePageGrid;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The bookshelf: pages of 3 x 3 slots holding the local books, the downloads and empty places.
 */
public class LocalShelfActivity extends BaseActivity implements DataMove {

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
		setUpDownloads();
		setUpDrag();
		setUpEdit();
		registerCloudReceiver();
	}

	@Override
	protected void onDestroy() {
		// Both receivers go first so no new download can be queued while stopDownloads pauses the
		// running one.
		unregisterReceiver(mDownloadReceiver);
		unregisterReceiver(mCloudReceiver);
		stopDownloads();
		super.onDestroy();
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
				// onSlotClick handles edit mode and downloads; only the remaining taps try to open
				// a book.
				if (onSlotClick(position)) {
					return;
				}
				openBook(mData.get(position));
			}
		});
	}

	private void init() {
		// The flag defaults to true, so only the first launch copies the guide book and builds the
		// first shelf.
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
		// Parent folders are created before writing; a failed copy is only logged and the shelf is
		// built anyway.
		file.getParentFile().mkdirs();
		try (InputStream in = getAssets().open("guide_book.txt"); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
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
			// mData is replaced by a new list, so a new adapter is built and set instead of
			// notifying the old one.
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

	private void openBook(LocalBook book) {
		// Download and empty slots do not open.
		if (!"book".equals(book.getType())) {
			return;
		}
		Intent intent;
		// Format type 3 goes to ComicActivity and every other to ReadBookActivity;
		// BookDownload.dir uses the same test to pick its folder.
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
		// setIntent makes later getIntent calls see the pushed intent rather than the first one.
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
				showEditBar();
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

	/*
	 * 书架下载：BookDetailsActivity 广播 "start"，书放进第一个空位，排队逐本下载
	 */

	private static final int TASK_COVER = 8;

	/**
	 * Message codes for mDownloadHandler; MSG_DELETE_DONE carries the delete result, all others a
	 * BookDownload.
	 */
	private static final int MSG_DOWNLOAD_PROGRESS = 0;
	private static final int MSG_DOWNLOAD_DONE = 1;
	private static final int MSG_DOWNLOAD_PAUSED = 2;
	private static final int MSG_DOWNLOAD_FAILED = 3;
	private static final int MSG_DOWNLOAD_NOT_EXIST = 4;
	private static final int MSG_DELETE_DONE = 5;

	/** Waiting downloads with their slots; getDownloadPosition keeps the slots up to date. */
	private LinkedList<Pair<Integer, Book>> waitDownload = new LinkedList<Pair<Integer, Book>>();

	/** The running download, null when none runs. */
	private BookDownload mDownload;

	private CloudSync mCloud;

	private void setUpDownloads() {
		mCloud = new CloudSync(mContext);
		IntentFilter filter = new IntentFilter();
		filter.addAction("start");
		registerReceiver(mDownloadReceiver, filter);
	}

	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("start".equals(intent.getAction())) {
				Book book = intent.getParcelableExtra("parcelable_data_book");
				if (book != null) {
					addDownload(book);
				}
			}
		}
	};

	private void addDownload(Book book) {
		int pos = BookUtils.addDownload(mContext, mResolver, mData, book, gridView, mAdapter);
		// -1 means BookUtils.addDownload placed nothing, so neither the cover load nor the
		// download starts.
		if (pos == -1) {
			return;
		}
		int imageWidth = getResources().getDimensionPixelSize(R.dimen.high_resolution_item_width);
		int imageHeight = getResources().getDimensionPixelSize(R.dimen.high_resolution_item_height);
		// The cover is fetched at the high resolution item size and saved in FILE_DIR_BOOK_IMG;
		// onPostExecute then rebinds the slots to show it.
		ImageLoadingTask task = new ImageLoadingTask(mContext, TASK_COVER, this);
		task.setSavePath(Constant.FILE_DIR_BOOK_IMG);
		task.execute(book.getImage(), imageWidth + "x" + imageHeight);

		waitDownload.add(new Pair<Integer, Book>(pos, book));
		startNextDownload();
	}

	@Override
	public void onPostExecute(int what, Object result) {
		if (what == TASK_COVER) {
			refreshSlots();
		}
	}

	/**
	 * Starts the first waiting download unless one is running.
	 */
	private void startNextDownload() {
		if (mDownload != null) {
			return;
		}
		// Drags, new pages and deletes can move slots while a book waits, so the queued indexes
		// are refreshed before the head is taken.
		BookUtils.getDownloadPosition(mData, waitDownload);
		Pair<Integer, Book> next = waitDownload.poll();
		if (next == null) {
			return;
		}
		BookUtils.updateDownloadStatus(mContext, mResolver, mData.get(next.first), "start",
				R.drawable.book_item_download_pause);
		refreshSlots();
		mDownload = new BookDownload(next.second);
		// mDownload is set before the thread starts, so any startNextDownload call before the
		// outcome message returns at once.
		new Thread(mDownload).start();
	}

	/**
	 * The downloads stop with the shelf: their slots are left paused, and a tap on the next shelf
	 * resumes them where they stopped.
	 */
	private void stopDownloads() {
		// Queued books are dropped and the running one is paused; the loop below then marks every
		// started or waiting slot as paused in the stored rows.
		waitDownload.clear();
		if (mDownload != null) {
			mDownload.pause();
		}
		for (LocalBook slot : mData) {
			if ("start".equals(slot.getDownloadStatus()) || "wait".equals(slot.getDownloadStatus())) {
				BookUtils.updateDownloadStatus(mContext, mResolver, slot, "pause",
						R.drawable.book_item_download_start);
			}
		}
	}

	/**
	 * A tap on a download pauses it (running or waiting) or puts it back in the queue.
	 */
	private void switchDownload(int pos) {
		LocalBook slot = mData.get(pos);
		String status = slot.getDownloadStatus();
		if ("start".equals(status)) {
			BookUtils.pauseDownload(mData);
			BookUtils.updateDownloadStatus(mContext, mResolver, slot, "pause",
					R.drawable.book_item_download_start);
			if (mDownload != null) {
				mDownload.pause();
			}
		} else if ("wait".equals(status)) {
			// Every queued entry with this product id is removed, so a duplicate entry cannot
			// start later.
			Iterator<Pair<Integer, Book>> it = waitDownload.iterator();
			while (it.hasNext()) {
				if (slot.getProductID().equals(it.next().second.getProductID())) {
					it.remove();
				}
			}
			BookUtils.updateDownloadStatus(mContext, mResolver, slot, "pause",
					R.drawable.book_item_download_start);
		} else if ("pause".equals(status)) {
			try {
				// A JSON error is only logged, and the slot is queued as its own Book either way.
				slot.readFromJSONObject();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BookUtils.updateDownloadStatus(mContext, mResolver, slot, "wait",
					R.drawable.book_item_download_wait);
			waitDownload.add(new Pair<Integer, Book>(pos, slot));
			startNextDownload();
		}
		refreshSlots();
	}

	/**
	 * The download slot of this book, -1 when it has none.
	 */
	private int downloadSlot(Book book) {
		for (int i = 0; i < mData.size(); i++) {
			LocalBook slot = mData.get(i);
			if ("download".equals(slot.getType()) && book.getProductID().equals(slot.getProductID())) {
				return i;
			}
		}
		return -1;
	}

	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The delete result is handled apart because its obj is a Pair, not a BookDownload.
			if (msg.what == MSG_DELETE_DONE) {
				onDeleteDone((Pair<ArrayList<LocalBook>, ArrayList<String>>) msg.obj);
				return;
			}
			BookDownload download = (BookDownload) msg.obj;
			Book book = download.book;
			// The slot is found again by product id because it may have moved since the download
			// started.
			int pos = downloadSlot(book);
			switch (msg.what) {
				case MSG_DOWNLOAD_PROGRESS:
					if (pos != -1) {
						mData.get(pos).setDownloadProgress(msg.arg1);
						mData.get(pos).setProgressText(msg.arg1 + "%");
						refreshSlots();
					}
					// Returns so a progress message neither ends the download nor starts the next
					// one.
					return;
				case MSG_DOWNLOAD_DONE:
					if (pos != -1) {
						BookUtils.transformDownloadToBook(mContext, mResolver, mData, pos, book, null);
						BookUtils.markPositions(mData);
						refreshSlots();
					}
					// Other screens learn of the finished book through the "success" broadcast
					// with its product id.
					Intent success = new Intent("success");
					success.putExtra("book_id", book.getProductID());
					sendBroadcast(success);
					Tips(R.string.download_done);
					// With the cloud on, the finished book is also added to the user's cloud
					// shelf.
					if (mCloud.isCloudOpen()) {
						ArrayList<String> bookIds = new ArrayList<String>();
						bookIds.add(book.getProductID());
						new CloudTask(mContext, mCloud, DataAsyncTask.TASK_CLOUD_TYPE_ADD, null)
								.execute(bookIds);
					}
					break;
				case MSG_DOWNLOAD_NOT_EXIST:
					// the slot is empty again
					if (pos != -1) {
						LocalBook nullBook = BookUtils.addNullBook(pos);
						mData.set(pos, nullBook);
						mResolver.update(BookUtils.getUri(mContext), nullBook.generateContentValues(),
								"productid=?", new String[] {book.getProductID()});
						syncSelection();
						mAdapter.notifyDataSetChanged();
					}
					sendBroadcast(new Intent("action_download_book_not_exist"));
					Tips(R.string.download_failed_book_not_exist);
					break;
				case MSG_DOWNLOAD_FAILED:
					// kept as paused: a tap goes on from what is already downloaded
					if (pos != -1) {
						BookUtils.updateDownloadStatus(mContext, mResolver, mData.get(pos), "pause",
								R.drawable.book_item_download_start);
						refreshSlots();
					}
					Tips(R.string.net_error_retry);
					break;
				case MSG_DOWNLOAD_PAUSED:
					break;
			}
			// Only the outcome of the running download clears it, so a late message from an older
			// download cannot free a newer one.
			if (mDownload == download) {
				mDownload = null;
			}
			startNextDownload();
		}
	};

	/**
	 * One book: the zip from Book.getDownloadUrl() into the folder LocalBook reads, unzipped
	 * there and then deleted. Runs on its own thread; the outcome goes to mDownloadHandler.
	 */
	private class BookDownload implements Runnable, DownloadProgressListener {

		final Book book;

		/**
		 * volatile because run sets these fields on the worker thread while pause runs on the main
		 * thread.
		 */
		private volatile FileDownloader downloader;

		private volatile boolean paused;

		BookDownload(Book book) {
			this.book = book;
		}

		/**
		 * pause sets paused before reading downloader, and run stores downloader before reading
		 * paused, so one side always sees the other: either d.pause is called here or run stops
		 * with MSG_DOWNLOAD_PAUSED.
		 */
		void pause() {
			paused = true;
			FileDownloader d = downloader;
			if (d != null) {
				d.pause();
			}
		}

		/**
		 * Comics unzip into a folder of their own named by product id; text books share
		 * FILE_DIR_BOOK_TXT.
		 */
		private File dir() {
			if (book.getFormatType() == 3) {
				return new File(Constant.FILE_DIR_BOOK_COMIC + book.getProductID() + "/");
			}
			return new File(Constant.FILE_DIR_BOOK_TXT);
		}

		@Override
		public void run() {
			FileDownloader d = new FileDownloader(mContext, book.getDownloadUrl(), dir(),
					book.getProductID() + ".zip", 1);
			downloader = d;
			if (paused) {
				send(MSG_DOWNLOAD_PAUSED, 0);
				return;
			}
			// no size for the zip: the server does not have the book
			if (!d.initStatus()) {
				send(MSG_DOWNLOAD_NOT_EXIST, 0);
				return;
			}
			try {
				d.download(this);
			} catch (Exception e) {
				e.printStackTrace();
				send(MSG_DOWNLOAD_FAILED, 0);
			}
		}

		@Override
		public void onDownloadSize(long size, long all) {
			// size * 100 is computed as a long before the division, so large files do not
			// overflow: 512 of 2048 bytes sends 25.
			if (size < all) {
				send(MSG_DOWNLOAD_PROGRESS, (int) (size * 100 / all));
				return;
			}
			// A complete zip is unzipped on the worker thread and then deleted; an unzip error
			// counts as a failed download.
			File zip = new File(dir(), book.getProductID() + ".zip");
			try {
				ZipUtils.UnZipFolder(zip.getPath(), dir().getPath() + "/");
				zip.delete();
				send(MSG_DOWNLOAD_DONE, 100);
			} catch (Exception e) {
				e.printStackTrace();
				send(MSG_DOWNLOAD_FAILED, 0);
			}
		}

		@Override
		public void onExitListener(long all) {
			send(MSG_DOWNLOAD_PAUSED, 0);
		}

		@Override
		public void onErrorListener(String error) {
			send(MSG_DOWNLOAD_FAILED, 0);
		}

		private void send(int what, int percent) {
			// arg1 carries the percent and obj this download, so the handler can find the book and
			// compare it with mDownload.
			mDownloadHandler.obtainMessage(what, percent, 0, this).sendToTarget();
		}
	}

	/*
	 * 拖拽排序：长按书籍开始拖拽，SlideGridView 通过 DataMove 移动书架数据
	 */

	private DragLayer dragLayer;

	private void setUpDrag() {
		dragLayer = (DragLayer) findViewById(R.id.drag_layer);
		// The grid is both the drop target and the scroller; it reports data moves back through
		// DataMove.
		dragLayer.addDropTarget(gridView);
		dragLayer.setDragScroller(gridView);
		gridView.setDragController(dragLayer);
		gridView.setOnDataMoveListener(this);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press also enters edit mode, so the drag starts with the edit bar shown.
				showEditBar();
				dragLayer.startDrag(view, gridView, view);
				return true;
			}
		});
	}

	/**
	 * The empty slot takes the book's old place.
	 */
	@Override
	public int moveToEmptyPosition(int from, int to) {
		// A swap: moving a book from 2 to empty slot 7 puts the book at 7 and the empty slot at 2.
		LocalBook book = mData.get(from);
		mData.set(from, mData.get(to));
		mData.set(to, book);
		BookUtils.markPositions(mData);
		syncSelection();
		mAdapter.notifyDataSetChanged();
		return to;
	}

	/**
	 * The slots between from and to shift by one towards from.
	 */
	@Override
	public void move(int from, int to) {
		// From 1 to 4: the slots at 2, 3 and 4 move to 1, 2 and 3, and the moved book lands at 4.
		LocalBook book = mData.remove(from);
		mData.add(to, book);
		BookUtils.markPositions(mData);
		gridView.onMove(from, to);
		syncSelection();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Nine empty slots for the new page, stored too: a download put there finds its row by order.
	 */
	@Override
	public void onAddPage(int position) {
		// The new slots follow the current end, so a shelf of 9 slots gains slots 9 to 17.
		int size = mData.size();
		for (int i = 0; i < Constant.SHELF_BOOK_NUMBER; i++) {
			LocalBook nullBook = BookUtils.addNullBook(size + i);
			mData.add(nullBook);
			BookUtils.insertBook(mContext, mResolver, nullBook);
		}
		syncSelection();
	}

	/**
	 * After a drop: empty pages go and the order is saved.
	 */
	@Override
	public void updatePages() {
		// Empty pages are pruned before the positions are renumbered, and the rows are written
		// last so they store the final order.
		BookUtils.updatePages(mData);
		BookUtils.markPositions(mData);
		syncSelection();
		mAdapter.notifyDataSetChanged();
		BookUtils.updateDb(mContext, mData);
	}

	/**
	 * Binds the slots of the pages that have their views again, without a new layout (which
	 * would show a dragged book in its slot).
	 */
	private void refreshSlots() {
		syncSelection();
		// Only the pages that currently have views are rebound, each slot view passed back to
		// getView so it is updated in place.
		for (int i = 0; i < gridView.getChildCount(); i++) {
			SlidePageGrid.PageGrid page = (SlidePageGrid.PageGrid) gridView.getChildAt(i);
			int start = page.getStartPosition();
			// Stops at whichever ends first, the page's views or mData.
			for (int k = 0; k < page.getChildCount() && start + k < mData.size(); k++) {
				mAdapter.getView(start + k, page.getChildAt(k), page);
			}
		}
	}

	/*
	 * 编辑与删除
	 */

	private boolean isEditing = false;

	/**
	 * Number of ticked books, shown on the delete button; setCheckBoxes resets it.
	 */
	private int deleteNum = 0;

	private View topBar;

	private View editBar;

	private Button deleteButton;

	/**
	 * One dialog, created in setUpEdit, is shown for each delete and dismissed in onDeleteDone.
	 */
	private ProgressDialog proDialog;

	private void setUpEdit() {
		topBar = findViewById(R.id.top_bar);
		editBar = findViewById(R.id.top_edit_layout);
		deleteButton = (Button) findViewById(R.id.top_button_delete);
		findViewById(R.id.top_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideEditBar();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		proDialog = new ProgressDialog(mContext);
		proDialog.setCancelable(false);
		proDialog.setMessage(getText(R.string.book_shelf_delete_message));
	}

	/**
	 * A tap in edit mode ticks a book, a tap on a download pauses or resumes it; false leaves the
	 * tap to openBook.
	 */
	private boolean onSlotClick(int position) {
		LocalBook book = mData.get(position);
		if (isEditing) {
			// the adapter shows no check box on transparent.png (the guide book)
			if (book.isShowCheckBox() && !"transparent.png".equals(book.getImageDir())) {
				book.setSelected(!book.isSelected());
				// The count follows the new tick: ticking adds 1, unticking takes 1 away.
				deleteNum += book.isSelected() ? 1 : -1;
				setDeleteText();
				refreshSlots();
			}
			// True in edit mode for every slot, so a tap there never opens a book or switches a
			// download.
			return true;
		}
		if ("download".equals(book.getType())) {
			switchDownload(position);
			return true;
		}
		return false;
	}

	/**
	 * Edit mode: check boxes on the books, nothing ticked, the edit bar in place of the top bar.
	 */
	private void showEditBar() {
		// A long press while already editing keeps the current ticks.
		if (isEditing) {
			return;
		}
		isEditing = true;
		setCheckBoxes(true);
		topBar.setVisibility(View.GONE);
		editBar.setVisibility(View.VISIBLE);
		refreshSlots();
	}

	private void hideEditBar() {
		isEditing = false;
		setCheckBoxes(false);
		editBar.setVisibility(View.GONE);
		topBar.setVisibility(View.VISIBLE);
		refreshSlots();
	}

	private void setCheckBoxes(boolean show) {
		for (LocalBook book : mData) {
			// Only slots of type "book" get a box, and every tick is cleared.
			book.setShowCheckBox(show && "book".equals(book.getType()));
			book.setSelected(false);
		}
		deleteNum = 0;
		setDeleteText();
	}

	private void setDeleteText() {
		deleteButton.setText(getString(R.string.localshelf_top_button_delete) + " (" + deleteNum + ")");
	}

	/**
	 * The adapter shows the ticks by position: they follow the books here.
	 */
	private void syncSelection() {
		for (int i = 0; i < mData.size(); i++) {
			// The adapter's map is keyed by index, so it is rebuilt from the books after each move
			// or change.
			mAdapter.isSelected.put(i, mData.get(i).isSelected());
		}
	}

	private void confirmDelete() {
		if (deleteNum <= 0) {
			Tips(R.string.local_delete_tip_no_items);
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.localshelf_delete_tip_message)
				.setPositiveButton(R.string.localshelf_delete_tip_button_positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteBooks();
							}
						}).setNegativeButton(R.string.localshelf_delete_tip_button_negative, null)
				.create().show();
	}

	/**
	 * The ticked books go with their files and bookmarks, on a copy of the shelf that replaces it
	 * when done.
	 */
	private void deleteBooks() {
		proDialog.show();
		// The thread works on a copy, so mData stays untouched on the main thread until
		// onDeleteDone swaps the result in.
		final ArrayList<LocalBook> books = new ArrayList<LocalBook>(mData);
		// Maps each index to whether that book was ticked when the delete began.
		final HashMap<Integer, Boolean> removeMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < books.size(); i++) {
			removeMap.put(i, books.get(i).isSelected());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> bookIds = BookUtils.removeBooks(mResolver, books, removeMap);
				BookUtils.updatePages(books);
				BookUtils.markPositions(books);
				BookUtils.updateDb(mContext, (ArrayList<LocalBook>) books.clone());
				// The result returns to the main thread through mDownloadHandler as
				// MSG_DELETE_DONE.
				mDownloadHandler.obtainMessage(MSG_DELETE_DONE,
						new Pair<ArrayList<LocalBook>, ArrayList<String>>(books, bookIds)).sendToTarget();
			}
		}).start();
	}

	private void onDeleteDone(Pair<ArrayList<LocalBook>, ArrayList<String>> result) {
		// The contents are replaced in place, so mData keeps the same list object.
		mData.clear();
		mData.addAll(result.first);
		// Leaving edit mode also clears the ticks and resets deleteNum to 0.
		hideEditBar();
		mAdapter.notifyDataSetChanged();
		proDialog.dismiss();
		sendBroadcast(new Intent("action_delete_book"));
		// With the cloud on, the ids returned by removeBooks are also deleted from the user's
		// cloud shelf.
		if (mCloud.isCloudOpen() && result.second.size() > 0) {
			new CloudTask(mContext, mCloud, DataAsyncTask.TASK_CLOUD_TYPE_DELETE, null)
					.execute(result.second);
		}
	}
}
