/*
 * Shows the local book list with live search and an edit mode for selecting and deleting books.
 * onCreate builds the views, then init loads the list on a worker thread and posts
 * HANDLER_MESSAGE_INIT_DONE to UIHandler, which attaches mAdapter on the main thread. One ListView
 * switches between two adapters: mAdapter over mData (all books) and searchAdapter over searchData
 * (matches), and the one attached decides how clicks map to books. Checked rows are counted in
 * deleteNum and recorded in delMap, and the delete button removes them on a worker thread,
 * refreshes the lists and may start a cloud delete task. Broadcasts update reading progress or
 * reload the whole list.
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
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.adapter.LocalListAdapter;
import com.netease.book.model.LocalBook;
import com.netease.book.task.CloudTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LocalListActivity extends BaseActivity {

	ListView listView;

	Context mContext;

	/**
	 * Copy of initData with special books removed; backs mAdapter and is the list that searches
	 * run over, so special books never show up in results.
	 */
	ArrayList<LocalBook> mData;

	LocalListAdapter mAdapter;

	Button onlineLibrary;

	private ProgressDialog proDialog;

	/**
	 * Message codes handled by UIHandler; each is sent from a worker thread once its job ends.
	 */
	private static final int HANDLER_MESSAGE_DELETE_DONE = 0;

	private static final int HANDLER_MESSAGE_DOWNLOAD_DONE = 1;

	private static final int HANDLER_MESSAGE_INIT_DONE = 2;

	boolean isEditing = false;

	/**
	 * Number of rows now checked, shown in the delete button label; reset to zero on entering edit
	 * mode and on every change of the search text.
	 */
	int deleteNum = 0;

	private ContentResolver mResolver;

	private EditText searchText;

	private boolean isSearching = false;

	private Menu mMenu;

	private TextView tipText;

	private TextView tipTextBelowImage;

	/**
	 * Filled in place by processSearch and the delete handler, so searchAdapter always keeps the
	 * same list reference.
	 */
	ArrayList<LocalBook> searchData = new ArrayList<LocalBook>();

	LocalListAdapter searchAdapter;

	/**
	 * Checked state keyed by LocalBook.getOrder(), handed with initData to BookUtils.removeBooks;
	 * initCheckBoxStatus resets keys 0 to size-1 to false.
	 */
	HashMap<Integer, Boolean> delMap = new HashMap<Integer, Boolean>();

	Resources resources;

	private String keywords;

	private ImageView tipImage;

	private Button topButtonSwitcher;

	/**
	 * setUpViews must run before init, because init shows the ProgressDialog that setUpViews
	 * creates.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_list_layout);
		mContext = this;
		mResolver = getContentResolver();
		resources = getResources();
		mCloud = new CloudSync(mContext);
		setUpViews();
		setOnListeners();
		init();
		// The receiver reacts to progress updates, sync results and logout; it is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_read_progress");
		filter.addAction("success");
		filter.addAction("cloud_done");
		filter.addAction("logout");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * The dialog is shown here on the main thread and dismissed by UIHandler once initData
	 * finishes on the worker thread.
	 */
	private void init() {
		proDialog.show();
		new Thread() {
			public void run() {
				initData();
				UIHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_DONE);
			}
		}.start();

	}

	/**
	 * Full list as read from BookUtils.getBookList, special books included; deletion, page updates
	 * and the database write all work on this list.
	 */
	private ArrayList<LocalBook> initData;

	/**
	 * Each call reads the list again and builds new adapters, so whoever calls it must attach the
	 * new mAdapter afterwards (INIT_DONE and DOWNLOAD_DONE both do).
	 */
	private void initData() {

		initData = BookUtils.getBookList(mContext, mResolver);

		// ArrayList.clone is shallow, so mData and initData hold the same LocalBook objects;
		// removing special books from mData leaves initData whole.
		mData = (ArrayList<LocalBook>) initData.clone();
		initCheckBoxStatus(initData.size(), delMap);

		// 列表中不显示特殊书籍
		BookUtils.removeSpecialBook(mData);

		mAdapter = new LocalListAdapter(mContext, mData, false);

		// The third argument is true only for searchAdapter; it is what getSearch is later checked
		// against.
		searchAdapter = new LocalListAdapter(mContext, searchData, true);

	}

	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void setUpViews() {
		listView = (ListView) findViewById(R.id.local_list);
		topButtonSwitcher = (Button) findViewById(R.id.mode_switcher);
		searchText = (EditText) findViewById(R.id.search_text);
		tipText = (TextView) findViewById(R.id.tip_text);
		tipTextBelowImage = (TextView) findViewById(R.id.tip_text_below_image);
		tipTextBelowImage.setText(R.string.local_search_tip_noresults);
		tipImage = (ImageView) findViewById(R.id.search_no_results);
		onlineLibrary = (Button) findViewById(R.id.online_library);

		proDialog = new ProgressDialog(mContext);
		proDialog.setCancelable(false);
		proDialog.setMessage(getText(R.string.book_list_loading_message));

		topButtonSwitcher.setBackgroundResource(R.drawable.local_shelf_button_selector);
		// Item 0 of this menu is the edit toggle added in onCreateOptionsNeteaseMenu; its title is
		// switched between edit and cancel.
		mMenu = getmMenu().getMenu();
	}

	/**
	 * Passing false does nothing. When true, the control view is hidden, the search field focused,
	 * and the keyboard toggled 500 ms later from a timer that cancels itself after its one run.
	 */
	private void showInput(boolean show) {
		if (show) {
			findViewById(R.id.control_view).setVisibility(View.GONE);
			searchText.requestFocus();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) searchText.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					timer.cancel();
				}
			}, 500);
		}
	}

	private void setOnListeners() {
		onlineLibrary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button opens the online library outside edit mode and deletes the
				// checked books inside it.
				if (!isEditing) {
					startActivity(new Intent(mContext, OnLineMainActivity.class));
				}
				else {
					if (deleteNum <= 0) {
						Tips(R.string.local_delete_tip_no_items);
					}
					else {
						new AlertDialog.Builder(mContext)
								.setTitle(R.string.localshelf_delete_tip_message)
								.setPositiveButton(R.string.localshelf_delete_tip_button_positive,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// isEditing is cleared first because hideEditPanel
												// acts only when the flag is false; the panel resets
												// at once while the deletion runs in the background.
												isEditing = false;
												proDialog
														.setMessage(getText(R.string.book_shelf_delete_message));
												proDialog.show();
												new Thread(new Runnable() {
													@Override
													public void run() {
														// removeBooks returns the ids of the removed books,
														// which later drive the cloud delete; pages,
														// positions and the database are then updated from
														// the trimmed initData.
														ArrayList<String> bookIds = BookUtils
																.removeBooks(mResolver, initData, delMap);
														BookUtils.updatePages(initData);
														BookUtils.markPositions(initData);

														BookUtils.updateDb(mContext,
																(ArrayList<LocalBook>) initData.clone());

														// mData is filled again, on the UI thread, from a
														// fresh read of the book list and has special books
														// removed, keeping it in step with what the list shows.
														final ArrayList<LocalBook> books = BookUtils.getBookList(mContext, mResolver);
														runOnUiThread(new Runnable() {
															public void run() {
																BookUtils.updateDataList(mData, books);
																BookUtils.removeSpecialBook(mData);
																initCheckBoxStatus(initData.size(), delMap);
															}
														});
														UIHandler
																.sendEmptyMessage(HANDLER_MESSAGE_DELETE_DONE);
														// The cloud delete runs only when sync is on and at
														// least one id was removed, using the username saved
														// in preferences.
														if (mCloud.isCloudOpen() && bookIds.size() > 0) {
															mCloud.setUserName(PrefHelper.getString(mContext,
																	"login_username", ""));
															new CloudTask(mContext, mCloud,
																	DataAsyncTask.TASK_CLOUD_TYPE_DELETE, mCloud)
																	.execute(bookIds);
														}
													}
												}).start();
												hideEditPanel();
											}
										}).setNegativeButton(R.string.localshelf_delete_tip_button_negative, null)
								.create().show();

					}
				}
			}
		});

		topButtonSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside edit mode this switches to the shelf view and closes this screen; inside
				// it, it only cancels editing.
				if (!isEditing) {
					Intent intent = new Intent(mContext, LocalShelfActivity.class);
					startActivity(intent);
					finish();
				}
				else {
					isEditing = false;
					hideEditPanel();
					mMenu.getItem(0).setTitle(R.string.menu_edit);
					mAdapter.notifyDataSetChanged();
					searchAdapter.notifyDataSetChanged();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The adapter being shown decides which list the position belongs to: searchAdapter
				// (search results) or mAdapter (all books).
				boolean search = ((LocalListAdapter) listView.getAdapter()).getSearch();

				if (!isEditing) {
					Intent intent = null;
					Bundle b = new Bundle();
					LocalBook book;
					if (!search) {
						book = mData.get(position);
						b.putParcelable("parcelable_data_item", book);
					}
					else {
						book = searchData.get(position);
						b.putParcelable("parcelable_data_item", book);
					}
					// Only format types 0 and 3 create an intent; any other type opens nothing.
					if (book != null) {
						int bookType = book.getFormatType();
						if (bookType == 0) {
							intent = new Intent(mContext, ReadBookActivity.class);
						}
						else if (bookType == 3) {
							intent = new Intent(mContext, ComicActivity.class);
						}
						if (intent != null) {
							intent.putExtras(b);
							startActivity(intent);
						}
					}
					else {
						Tips(R.string.local_search_tip_noresults);
					}
				}
				else {
					// In edit mode a tap toggles the row's checkbox and records the new state
					// twice: by position in the shown adapter's isSelected and by book order in
					// delMap.
					LocalListAdapter.ViewHolder holder = (LocalListAdapter.ViewHolder) view.getTag();
					holder.checkBox.toggle();
					boolean checked = holder.checkBox.isChecked();
					if (!search) {
						LocalBook book = mData.get(position);
						mAdapter.isSelected.put(position, checked);
						delMap.put(book.getOrder(), checked);
						// For example, checking three rows and unchecking one leaves deleteNum at
						// 2, and the button reads the delete label followed by " (2)".
						if (holder.checkBox.isChecked()) {
							deleteNum++;
						}
						else if (deleteNum > 0) {
							deleteNum--;
						}
						onlineLibrary.setText(resources.getString(R.string.localshelf_top_button_delete) + " ("
								+ deleteNum + ")");
					}
					else {
						LocalBook book = searchData.get(position);
						searchAdapter.isSelected.put(position, checked);
						delMap.put(book.getOrder(), checked);
						if (holder.checkBox.isChecked()) {
							deleteNum++;
						}
						else if (deleteNum > 0) {
							deleteNum--;
						}
						onlineLibrary.setText(resources.getString(R.string.localshelf_top_button_delete) + " ("
								+ deleteNum + ")");
					}

				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state hides the soft keyboard.
				hideSoftInput();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// keywords is cleared here but set again in onTextChanged, so every edit of the
				// field runs a full search with the current text.
				keywords = "";
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isSearching = true;
				keywords = s.toString();
				processSearch();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * Puts false for keys 0 to size-1 only; keys at size or above keep their values, and a size of
	 * zero changes nothing.
	 */
	private void initCheckBoxStatus(int size, HashMap<Integer, Boolean> map) {
		for (int j = 0; j < size; j++) {
			map.put(j, false);
		}
	}

	private void hideSoftInput() {
		InputMethodManager im = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Result positions change with every query, so the selection count, mAdapter's checks and
	 * delMap are all reset before searching.
	 */
	private void processSearch() {
		deleteNum = 0;
		if (isEditing) {
			onlineLibrary.setText(resources.getString(R.string.localshelf_top_button_delete) + " (" + deleteNum + ")");
			initCheckBoxStatus(mData.size(), mAdapter.isSelected);
		}
		if (initData != null) {
			initCheckBoxStatus(initData.size(), delMap);
		}
		// An empty query switches the list back to all books and hides every search tip.
		if (!TextUtils.isEmpty(keywords)) {
			ArrayList<LocalBook> results = BookUtils.searchBook(mData, keywords);
			// With matches the list gets a background, divider and a count tip; with none the list
			// is emptied and the no-results image and text are shown instead.
			if (results != null && results.size() != 0) {
				BookUtils.updateDataList(searchData, results);
				listView.setBackgroundResource(R.drawable.content_bg);
				listView.setDivider(resources.getDrawable(R.drawable.list_divider));
				tipText.setText(String.format(getText(R.string.local_list_search_result_text).toString(), searchData.size()));
				tipText.setVisibility(View.VISIBLE);
				tipImage.setVisibility(View.GONE);
				tipTextBelowImage.setVisibility(View.GONE);
			}
			else {
				searchData.clear();
				listView.setBackgroundDrawable(null);
				listView.setDivider(null);
				tipText.setVisibility(View.GONE);
				tipImage.setVisibility(View.VISIBLE);
				tipTextBelowImage.setVisibility(View.VISIBLE);
			}
			// Each result position starts unchecked. searchAdapter is set even when nothing
			// matched, so the empty list shows with the no-results image and tip text.
			initCheckBoxStatus(searchData.size(), searchAdapter.isSelected);
			listView.setAdapter(searchAdapter);

		}
		else {
			// Removing the list from itself empties searchData.
			searchData.removeAll(searchData);
			listView.setAdapter(mAdapter);
			listView.setBackgroundDrawable(null);
			listView.setDivider(null);
			tipText.setVisibility(View.GONE);
			tipImage.setVisibility(View.GONE);
			tipTextBelowImage.setVisibility(View.GONE);
		}
	}

	/*
	 * 从编辑模式转入阅读模式
	 */
	private void hideEditPanel() {
		// Acts only when isEditing is already false, so callers must clear the flag before
		// calling.
		if (!isEditing) {
			updateCheckBoxStatus(false);
			onlineLibrary.setBackgroundResource(R.drawable.local_shelf_shop_button_selector);
			topButtonSwitcher.setBackgroundResource(R.drawable.local_shelf_button_selector);
			topButtonSwitcher.setText("");
			onlineLibrary.setText(R.string.localshelf_top_title_library);
		}
	}

	/*
	 * 从阅读模式转入编辑模式
	 */
	private void showEditPanel() {
		// Acts only when isEditing is already true; it also clears the delete count and delMap, so
		// every edit session starts with nothing checked.
		if (isEditing) {
			updateCheckBoxStatus(true);
			deleteNum = 0;
			initCheckBoxStatus(initData.size(), delMap);
			onlineLibrary.setBackgroundResource(R.drawable.local_shelf_shop_button_selector);
			topButtonSwitcher.setBackgroundResource(R.drawable.local_shelf_shop_button_selector);
			topButtonSwitcher.setText(R.string.localshelf_top_button_cancel);
			onlineLibrary.setText(R.string.localshelf_top_button_delete);
		}
	}

	// 设置每本书是否显示勾选框
	private void updateCheckBoxStatus(boolean status) {
		// Only the books in mData are flagged; the adapters must be notified afterwards for the
		// checkboxes to show or hide.
		for (LocalBook book : mData) {
			book.setShowCheckBox(status);
		}
	}

	/**
	 * Item 0 toggles edit mode: leaving it returns true at once, while entering it clears both
	 * adapters' checks and falls through to the superclass like the other items.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				if (isEditing) {
					isEditing = false;
					hideEditPanel();
					item.setTitle(R.string.menu_edit);
					searchAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetChanged();
					return true;
				}
				else {
					isEditing = true;
					initCheckBoxStatus(mData.size(), mAdapter.isSelected);
					initCheckBoxStatus(searchData.size(), searchAdapter.isSelected);
					showEditPanel();
					item.setTitle(R.string.menu_cancel_edit);
					mAdapter.notifyDataSetChanged();
					searchAdapter.notifyDataSetChanged();
				}
				break;

			case 1:
				Intent intent = new Intent(mContext, SettingsActivity.class);
				startActivity(intent);
				break;

			case 2:
				Intent pcIntent = new Intent(mContext, PersonalCenterActivity.class);
				startActivity(pcIntent);
				break;

			case 3:
				Intent aboutIntent = new Intent(mContext, AboutActivity.class);
				startActivity(aboutIntent);
				break;

		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The ids 0 to 3 given here are the cases handled in onMenuItemSelected.
	 */
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_edit).setIcon(R.drawable.icon_edit);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_settings).setIcon(R.drawable.icon_setting);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_person_center).setIcon(R.drawable.icon_pc);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_about).setIcon(R.drawable.icon_info);
		return true;
	}

	/**
	 * Touch down and move events that reach the activity hide the keyboard and count as handled;
	 * other actions go to the superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				hideSoftInput();
				handled = true;
				break;
			default:
				return super.onTouchEvent(event);
		}
		return handled;
	}

	/**
	 * Back first leaves edit mode, then leaves search, and only then returns to the shelf view
	 * with the from_locallist extra set.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isEditing) {
				isEditing = false;
				hideEditPanel();
				mMenu.getItem(0).setTitle(R.string.menu_edit);
				mAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}
			else if (isSearching) {
				listView.setAdapter(mAdapter);
				listView.setBackgroundDrawable(null);
				listView.setDivider(null);
				tipText.setVisibility(View.GONE);
				tipImage.setVisibility(View.GONE);
				tipTextBelowImage.setVisibility(View.GONE);
				keywords = "";
				// Clearing the field fires the text watcher, which calls processSearch with empty
				// keywords.
				searchText.setText("");
				isSearching = false;
			}
			else {
				Intent intent = new Intent(mContext, LocalShelfActivity.class);
				intent.putExtra("from_locallist", true);
				startActivity(intent);
				finish();
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			showInput(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		// Asks for confirmation and finishes the activity only on the positive button.
		new AlertDialog.Builder(mContext).setTitle(R.string.exit_title)
				.setPositiveButton(R.string.exit_button_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.exit_button_negative, null).create()
				.show();
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views, while the work
	 * itself runs on worker threads.
	 */
	private Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MESSAGE_DELETE_DONE:
					// Tells other screens a book was deleted, then closes the dialog and resets
					// the edit menu title.
					sendBroadcast(new Intent("action_delete_book"));
					if (proDialog != null) {
						proDialog.cancel();
						proDialog.dismiss();
					}
					((BaseActivity) mContext).getmMenu().getMenu().getItem(0).setTitle(R.string.menu_edit);
					// 在搜索状态下删除书刷新adapter

					if (!((LocalListAdapter) listView.getAdapter()).getSearch()) {
						mAdapter.notifyDataSetChanged();
					}
					else {
						ArrayList<LocalBook> results = BookUtils.searchBook(mData, keywords);
						if (results != null && results.size() != 0) {
							BookUtils.updateDataList(searchData, results);
							tipText.setText(String.format(getText(R.string.local_list_search_result_text)
									.toString(), searchData.size()));
							tipImage.setVisibility(View.GONE);
							tipTextBelowImage.setVisibility(View.GONE);
							searchAdapter.notifyDataSetChanged();
						}
						else {
							searchData.clear();
							listView.setAdapter(mAdapter);
							listView.setBackgroundDrawable(null);
							listView.setDivider(null);
							tipText.setVisibility(View.GONE);
							tipImage.setVisibility(View.GONE);
							tipTextBelowImage.setVisibility(View.GONE);
							mAdapter.notifyDataSetChanged();
						}
					}
					break;
				// A reload made a new mAdapter, so it has to be attached again before notifying.
				case HANDLER_MESSAGE_DOWNLOAD_DONE:
					listView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					break;
				case HANDLER_MESSAGE_INIT_DONE:
					listView.setAdapter(mAdapter);
					if (proDialog != null) {
						proDialog.cancel();
						proDialog.dismiss();
					}
					// The keyboard opens only if the launching intent set show_softinput to true.
					showInput(getIntent().getBooleanExtra("show_softinput", false));
					break;
			}
		}
	};

	private CloudSync mCloud;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the first book whose product id matches gets the new progress text and percent;
			// both adapters are then refreshed so either view shows it.
			if (action.equals("action_read_progress") && mData != null) {

				String bookId = intent.getStringExtra("bid");
				String readPercent = intent.getStringExtra("book_read_progress");
				String content = intent.getStringExtra("book_read_progress_text");

				for (LocalBook bk : mData) {
					if (bk.getProductID().equals(bookId)) {
						bk.setReadProgressText(content);
						bk.setReadProgress(readPercent);
						break;
					}
				}

				mAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}
			// A successful sync or cloud completion reloads the list from storage.
			if ((action.equals("success")) || (action.equals("cloud_done"))) {
				updateLocalShelfList();
			}
			if (action.equals("logout")) {
				// On logout the cloud username is cleared before the list is reloaded.
				mCloud.setUserName("");
				updateLocalShelfList();
			}
		}
	};

	/**
	 * Reloads on a worker thread and then sends DOWNLOAD_DONE so the new adapter is attached on
	 * the main thread.
	 */
	private void updateLocalShelfList() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				initData();
				UIHandler.sendEmptyMessage(HANDLER_MESSAGE_DOWNLOAD_DONE);

			}
		}).start();
	}

}
