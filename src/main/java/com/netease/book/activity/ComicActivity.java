/*
 * Shows a comic book one section image per page in full screen, and keeps the reading position in
 * step with the book table, bookmarks and the cloud. onCreate reads the book from the intent,
 * builds the page list from the section ids and restores the saved page. The options menu opens
 * comments, the catalog/bookmark tab, bookmark add or remove, and a brightness or progress popup;
 * both popups share mSubMenuWindow. A receiver registered in onCreate and unregistered in
 * onDestroy jumps to a bookmark index or a section name sent to it. onStop and onDestroy write the
 * position and broadcast it, and onDestroy also sends it to the cloud when the network and cloud
 * sync are on.
 */
package com.netease.book.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.app.BookApplication;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.Book;
import com.netease.book.model.BookMark;
import com.netease.book.model.LocalBook;
import com.netease.book.task.CloudTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.book.util.MenuSelectUtil;
import com.netease.book.util.ScreenBrightness;
import com.netease.book.util.ShareUtils;
import com.netease.book.view.ComicPage;
import com.netease.book.view.ImageViewer;
import com.netease.book.view.MyPopupWindow;
import com.netease.book.view.VerticalSeekBar;
import com.netease.util.NetUtils;
import com.netease.util.PrefHelper;
import com.netease.util.SystemUtils;
import com.netease.util.activity.BaseActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;

public class ComicActivity extends BaseActivity {
	
	/**
	 * Both actions are registered in onCreate for HandlerCategoryOrMarkReceiver, and a broadcast
	 * with either one moves the current page.
	 */
	public static final String COMIC_INTENT_FILTER_BOOK_MARK = "comic_book_mark";
	public static final String COMIC_INTENT_FILTER_CATEGORY = "comic_category";
	/**
	 * Extra key used for the section name in the bundle sent to the catalog screen, and read back
	 * by the receiver.
	 */
	public static final String SECTION_NAME = "section_name";

	private ComicPage comicPage;
	
	private PowerManager.WakeLock wakeLock;
	private LocalBook mBook;
	private LayoutInflater mInflater;
	private List<Book.Section> list;
	/**
	 * One section id per section, in section-list order, so a page index addresses both this array
	 * and mBook's section list.
	 */
	String[] images;
	private BookApplication app;
	private final static String PREF_COMIC_CURRENT_SCREEN_BRIGHT = "comic_current_screen_btight";
	/**
	 * Static, so every instance shares it; brightAdjust keeps it between 15 and 255, and it is
	 * stored in preferences in onStop.
	 */
	public static int currentScreenBrightness;

	public static String bookName;
	private View mSubMenuView;
	/**
	 * The one popup for the brightness or progress panel; opening either panel dismisses the
	 * previous one, and dispatchKeyEvent closes it on menu or back.
	 */
	private PopupWindow mSubMenuWindow;
	private BroadcastReceiver mReceiver;
	MenuSelectUtil menuSelectUtil;
	private BookMark mBookMark;
	/**
	 * Set from the receiver's "mark_begin" extra, where -1 means no index was sent.
	 */
	private int markBegin;
	private Context mContext;
	private CloudSync mCloud;
	private String mSection;
	private String readPercent;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Lets the window lay out over the full screen, past the screen decorations.
		attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		getWindow().setAttributes(attrs);
		
		makeFullScreen(true);

		comicPage = (ComicPage) findViewById(R.id.main);
		comicPage.setAppendViewChangeListener(new ImageViewer.AppendViewChangeListener() {

			@Override
			public void onChange(int status, View v) {
				TextView t = (TextView) v.findViewById(R.id.msg);
				TextView text=(TextView) v.findViewById(R.id.section_name);
				// The header shows the section name for the current page index, looked up in the
				// section list.
				text.setText(mBook.getSectionList().get(comicPage.getCurrent()).getSectionName());
				// Only the will-turn and invalid statuses change the message; any other status leaves
				// the text as it was.
				switch (status) {
				case STATUS_WILL_PRE:
					t.setText(getString(R.string.per_page));
					break;
				case STATUS_WILL_NEXT:
					t.setText(getString(R.string.next_page));
					break;
				case STATUS_INVALID_PRE:
					t.setText(getString(R.string.first_page));
					break;
				case STATUS_INVALID_NEXT:
					t.setText(getString(R.string.end_page));
					break;
				default:
					break;
				}
			}

			@Override
			public View createView(boolean pre) {
				// pre selects the preappend layout for the start of the book, otherwise the
				// nextappend layout.
				return pre ? LayoutInflater.from(ComicActivity.this).inflate(
						R.layout.preappend, null) : LayoutInflater.from(
						ComicActivity.this).inflate(R.layout.nextappend, null);
			}

		});
		// Runs before mBook is read; init uses only the context, preferences and system services,
		// not mBook.
		init();

		// On JSONException the trace is printed and setup goes on, with bookName left unchanged.
		mBook = this.getIntent()
				.getExtras().getParcelable("parcelable_data_item");
		try {
			mBook.readFromJSONObject();
			bookName = mBook.getShortName();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list = mBook.getSectionList();
		images = getComicResourceFromSectionList(list);
		// The path and page list are set before setCurrent, so the page index restored by
		// getReadProgress applies to the loaded list.
		comicPage.setImagePath(mBook.getBookDir());
		comicPage.setList(images);
		comicPage.setCurrent(getReadProgress());
		mReceiver=new HandlerCategoryOrMarkReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(COMIC_INTENT_FILTER_BOOK_MARK);
		filter.addAction(COMIC_INTENT_FILTER_CATEGORY);
		registerReceiver(mReceiver, filter);
	}
	
	private void init(){
		mContext=this;
		mCloud=new CloudSync(mContext);
		menuSelectUtil=new MenuSelectUtil(this);
		app = (BookApplication) getApplicationContext();
		// An application brightness of 0 means none was chosen yet, so the system brightness is
		// taken and stored in the application.
		if(app.getBrightness()==0){
			currentScreenBrightness=SystemUtils.getScreenBrightness(this);
			app.setBrightness(currentScreenBrightness);
		}
		else{
			currentScreenBrightness=app.getBrightness();
		}
		ScreenBrightness.setBrightness(this, currentScreenBrightness);
		mShareList=SystemUtils.getShareTargets(this, "message/rfc822");
		// A stored preference, if any, replaces the value chosen above, which serves as the
		// default.
		getSharePreference();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/* menu ids */
	public final static int MENU_BASE = 1000;
	/**
	 * Ids run from 1000: share 1000, comments 1001, catalog 1002, bookmark 1003, brightness 1004,
	 * font 1005, progress 1006, read model 1007; font and read model are not added to the menu.
	 */
	public final static int MENU_SHARE = MENU_BASE;
	public final static int MENU_UPMESSAGE = MENU_SHARE + 1;
	public final static int MENU_CATALOG_BOOKMARK = MENU_UPMESSAGE + 1;
	public final static int MENU_ADD_BOOKMARK = MENU_CATALOG_BOOKMARK + 1;
	public final static int MENU_BRIGHT = MENU_ADD_BOOKMARK + 1;
	public final static int MENU_FONT = MENU_BRIGHT + 1;
	public final static int MENU_PROGRESS = MENU_FONT + 1;
	public final static int MENU_READ_MODEL = MENU_PROGRESS + 1;

	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu) {
		menu.add(MENU_BASE, MENU_CATALOG_BOOKMARK, MENU_BASE,
				R.string.menu_catalog_bookmark).setIcon(
						R.drawable.icon_contents);
		menu.add(MENU_BASE, MENU_ADD_BOOKMARK, MENU_BASE,
				R.string.menu_add_bookmark).setIcon(
						R.drawable.icon_bookmark_add);
		menu.add(MENU_BASE, MENU_UPMESSAGE, MENU_BASE, R.string.menu_upmessage)
		.setIcon(R.drawable.icon_comments);
		menu.add(MENU_BASE, MENU_SHARE, MENU_BASE, R.string.menu_share).setIcon(
				R.drawable.icon_share);
		menu.add(MENU_BASE, MENU_BRIGHT, MENU_BASE,
				R.string.menu_bright).setIcon(R.drawable.icon_brightness);
		menu.add(MENU_BASE, MENU_PROGRESS, MENU_BASE, R.string.menu_progress)
		.setIcon(R.drawable.icon_progress);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The bookmark item's title shows whether the current page is marked; onMenuItemSelected
		// compares this title to choose add or remove, so the two must stay in step.
		if(isSaveBookMark()){
			menu.findItem(MENU_ADD_BOOKMARK).setTitle(R.string.menu_remove_bookmark).setIcon(R.drawable.icon_bookmark_sub);
		}else{
			menu.findItem(MENU_ADD_BOOKMARK).setTitle(R.string.menu_add_bookmark).setIcon(R.drawable.icon_bookmark_add);
		}
		// System bars are shown while the menu is open, and onOptionsMenuClosed hides them again.
		makeFullScreen(false);
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		makeFullScreen(true);
	}
	
	private List<ResolveInfo> mShareList;
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// ret is never changed, so this method returns false for every item.
		boolean ret = false;
		switch (item.getItemId()) {
		case MENU_SHARE:
			String shareText=getString(R.string.share_book_text1);
			String name=mBook.getShortName();
			String author=mBook.getAuthor();
			// The message is the share text, the short name, "》，", the author and "。", sent
			// together with the web URL.
			ShareUtils.showShareBox(mContext, getResources(), shareText+name+"》，"+author+"。", mBook
					.getWebUrl());
			break;
		case MENU_UPMESSAGE:
			Intent intent = new Intent(mContext, CommentsActivity.class);
			intent.putExtra("comments_id",mBook.getCommentsId());
			intent.putExtra("board_id", mBook.getBoardId());
			intent.putExtra("book_name", mBook
					.getShortName());
			startActivity(intent);
			break;
		case MENU_CATALOG_BOOKMARK:
			intent = new Intent(mContext, CategoryAndMarkTabActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("book_id", mBook.getProductID());
			bundle.putInt("type", 3);
			String sectionName=mBook.getSectionList().get(comicPage.getCurrent()).getSectionName();
			bundle.putString(SECTION_NAME, sectionName);
			bundle.putParcelable("parcelable_data_item", mBook);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_ADD_BOOKMARK:
			// The progress is page over page count: with page 5 of 40 images it is 5/40*100 =
			// 12.5, formatted "12.5%"; page 0 gives "0.0%".
			DecimalFormat df = new DecimalFormat("#0.0");
			int begin=comicPage.getCurrent();
			String content=mBook.getSectionList().get(begin).getSectionName();
			BookMark bookMark= new BookMark();
			bookMark.setType(3);
			bookMark.setContent(content);
			bookMark.setMarkBegin(begin);
			bookMark.setBookId(mBook.getProductID());
			bookMark.setReadDate(String.valueOf(System.currentTimeMillis()));
			bookMark.setBookProgress(df.format((float)(begin*1.0/images.length)*100)+"%");
			// Add or remove is chosen by the title set in onPrepareOptionsMenu.
			if(item.getTitle().equals(getString(R.string.menu_add_bookmark))){
				menuSelectUtil.addBookMark(bookMark,this);
				Toast toast = Toast.makeText(mContext, R.string.add_bookmark, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				if (NetUtils.isAvailable(mContext) && mCloud.isCloudOpen()) {
					// Cloud sync of the new mark runs only with a network and cloud sync on, and
					// passes the product id, page index and section name.
					new CloudTask(mContext, mCloud, DataAsyncTask.TASK_CLOUD_TYPE_ADD_BOOKMARK, mCloud).execute(mBook.getProductID(), begin, content);
				}
			}else{
				menuSelectUtil.deleteBookMark(bookMark,this);
				Toast toast = Toast.makeText(mContext, R.string.remove_bookmark, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				if (NetUtils.isAvailable(mContext) && mCloud.isCloudOpen()) {
					// Removal sends only the product id and page index.
					new CloudTask(mContext, mCloud, DataAsyncTask.TASK_CLOUD_TYPE_DELETE_BOOKMARK_SINGLE, mCloud).execute(mBook.getProductID(), begin);
				}
			}
			break;
		case MENU_BRIGHT:
			brightAdjust();
			break;
		case MENU_PROGRESS:
			setReadProgress();
			break;
		}
		return ret;
	}
	
	
	private void setReadProgress(){
		mSubMenuView=mInflater.inflate(R.layout.comic_submenu_progress, null);
		// The old popup is dismissed before the field is replaced, so no panel is left showing
		// without a reference.
		if(mSubMenuWindow!=null&&mSubMenuWindow.isShowing())
			mSubMenuWindow.dismiss();
		mSubMenuWindow=new MyPopupWindow(this, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		mSubMenuWindow.setContentView(mSubMenuView);
		mSubMenuWindow.showAtLocation(comicPage, Gravity.RIGHT, 0, 0);
		
		final VerticalSeekBar readProgress=(VerticalSeekBar) mSubMenuView.findViewById(R.id.vertiacl_seekbar_progress);
		int readProgressValue=0;
		int readBegin=comicPage.getCurrent();
		// The seek bar takes the percent of the position: page 10 of 40 gives 25; page 0 keeps 0.
		if(readBegin!=0)
			readProgressValue=(int)((float)readBegin/images.length*100);
		readProgress.setProgress(readProgressValue);
		final View progressView=mInflater.inflate(R.layout.book_progress_message,
				null);
		final TextView percentage=(TextView)progressView.findViewById(R.id.progress_percentage);
		final PopupWindow progressMsg = new PopupWindow(progressView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressMsg.setAnimationStyle(R.style.PopupAnimation);
		final Runnable dismissRunnable=new Runnable() {
			
			@Override
			public void run() {
				progressMsg.dismiss();
			}
		};
		readProgress.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				// The percentage message hides 500 ms after release.
				progressView.postDelayed(dismissRunnable, 500);
				int progress=readProgress.getProgress();
				// Progress maps back over length-1 so that 100 reaches the last page: with 40
				// images, 50 gives 39*50*0.01 = 19.5, so page 19.
				comicPage.setCurrent((int)((images.length-1)*progress*0.01));
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				// A pending hide is cancelled, so a new drag within 500 ms keeps the message up.
				progressView.removeCallbacks(dismissRunnable);
				if(!progressMsg.isShowing())
					progressMsg.showAtLocation(comicPage, Gravity.CENTER, 0, 0);
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				percentage.setText(getString(R.string.progress_msg, progress+"%"));
			}
		});
		
	}

	private void brightAdjust() {
		mSubMenuView = mInflater.inflate(R.layout.comic_submenu_bright, null);
		if(mSubMenuWindow!=null&&mSubMenuWindow.isShowing())
			mSubMenuWindow.dismiss();
		mSubMenuWindow = new MyPopupWindow(this, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		// Width and height are set again after the constructor, to wrap the content and fill the
		// parent height.
		mSubMenuWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mSubMenuWindow.setHeight(LayoutParams.FILL_PARENT);
		mSubMenuWindow.setContentView(mSubMenuView);
		mSubMenuWindow.showAtLocation(comicPage, Gravity.RIGHT, 0, 0);
		final RelativeLayout brightDecrease=(RelativeLayout) mSubMenuView.findViewById(R.id.comic_bright_decrease);
		final RelativeLayout brightIncrease=(RelativeLayout) mSubMenuView.findViewById(R.id.comic_bright_increase);
		// The value is clamped to 15..255 before the listeners are set, and the button for a bound
		// already reached starts disabled.
		if (currentScreenBrightness<=15){
			currentScreenBrightness=15;
			brightDecrease.setEnabled(false);
		}
		if (currentScreenBrightness>=255){
			currentScreenBrightness=255;
			brightIncrease.setEnabled(false);
		}
		
		brightDecrease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				brightIncrease.setEnabled(true);
					// Steps are 51: from 255 it goes 204, 153, 102, 51, then 0, which clamps to 15
					// and disables this button.
					currentScreenBrightness -= 51;	
					if (currentScreenBrightness <= 15) {
						currentScreenBrightness = 15;
						Tips(R.string.bright_minsize);
						brightDecrease.setEnabled(false);
					}
				// Each click applies to the window at once; the value reaches preferences only in
				// onStop.
				ScreenBrightness.setBrightness(ComicActivity.this,
						currentScreenBrightness);
			}
		});
		
		brightIncrease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				brightDecrease.setEnabled(true);
					currentScreenBrightness += 51;
					// Only values over 255 clamp: from 15 it goes 66, 117, 168, 219, then 270
					// becomes 255; reaching exactly 255 (from 204) keeps the button enabled until
					// the next press.
					if (currentScreenBrightness > 255) {
						currentScreenBrightness = 255;
						Tips(R.string.bright_maxsize);
						brightIncrease.setEnabled(false);
					}
				ScreenBrightness.setBrightness(ComicActivity.this,
						currentScreenBrightness);
			}
		});
	}
	
	private boolean isSaveBookMark(){
		boolean isSave=false;
		String bookId=mBook.getProductID();
		int begin=comicPage.getCurrent();
		ContentResolver resolver=getContentResolver();
		// Builds "book_id = ? and mark_begin =? ", so the page counts as marked when any bookmark
		// row has this book id and the current page index.
		String selection=String.format("%s%s%s%s", "book_id"," = ? and ","mark_begin"," =? ");
		String[] selectionArgs={bookId,String.valueOf(begin)};
		Cursor cursor=resolver.query(BookContentProvider.BookMarksDbHelper.getUri(), null, selection, selectionArgs, null);
		if(cursor.getCount()>0){
			isSave=true;
		}
		cursor.close();
		return isSave;
	}

	@Deprecated
	private String[] getComicResourceFromSDCard(String path) {
		File file = new File(path);
		String[] resources = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase().endsWith(".jpg"))
					return true;
				else
					return false;
			}
		});

		return resources;
	}

	/**
	 * Page i maps to the id of section i; an empty list gives an empty array.
	 */
	private String[] getComicResourceFromSectionList(List<Book.Section> list) {
		int length = list.size();
		String[] resources = new String[length];
		for (int i = 0; i < length; i++) {
			Book.Section section = list.get(i);
			resources[i] = section.getSectionId();
		}

		return resources;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Menu or back with a popup showing only closes the popup and consumes the key; all other
		// keys go through the normal dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& mSubMenuWindow != null && mSubMenuWindow.isShowing()) {
			mSubMenuWindow.dismiss();
		} else {
			ret=super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	public class HandlerCategoryOrMarkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A mark index, when present, takes priority; with none, the page is found by section
			// name.
			markBegin=intent.getIntExtra("mark_begin", -1);
			mSection=intent.getStringExtra(SECTION_NAME);
			if(markBegin!=-1){
				comicPage.setCurrent(markBegin);
				}else{
					comicPage.setCurrent(getPosition(list, mSection));
				}
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		saveReadProgress();
		saveSharePreference();
	}
	
	@Override
	protected void onDestroy() {
		// The popup is dismissed first, so its window is not left attached to the activity being
		// destroyed.
		if(mSubMenuWindow!=null&&mSubMenuWindow.isShowing())
		mSubMenuWindow.dismiss();
		super.onDestroy();
		// Progress is saved again here; the Runnable reads comicPage and mBook only when it runs.
		saveReadProgress();
		unregisterReceiver(mReceiver);
		// The final read position is sent to the cloud with readPercent, computed here for that
		// position as saveReadProgress computes it.
		if (NetUtils.isAvailable(mContext) && mCloud.isCloudOpen()) {
			if (mBook != null && comicPage != null) {
				int currentPosition=comicPage.getCurrent();
				readPercent=(int)((float)currentPosition/images.length*100)+"%";
				 new CloudTask(
						mContext, mCloud,
						DataAsyncTask.TASK_CLOUD_TYPE_UPDATE_PROGRESS, mCloud).execute(
						mBook.getProductID(),
						currentPosition,
						readPercent, mBook.getSectionList().get(currentPosition).getSectionName());
			}
		}
	}
	
	private void saveReadProgress(){
		((BookApplication)getApplication()).postExe(new Runnable() {
			
			@Override
			public void run() {
				ContentValues values = new ContentValues();
                ContentResolver resolver = getContentResolver();
                String bid = mBook.getProductID();
                int currentPosition=comicPage.getCurrent();
				// readPercent is written here on the executor thread; with 40 pages and position 10
				// it is "25%".
				readPercent=(int)((float)currentPosition/images.length*100)+"%";
                String content=mBook.getSectionList().get(currentPosition).getSectionName();
                values.clear();
                // book_read_words holds the page index, which getReadProgress reads back; the
                // section name is stored both as the progress text and as the section name.
                values.put("book_read_progress", readPercent);
                values.put("book_read_progress_text", content);
                values.put("book_read_update_time", String.valueOf(System.currentTimeMillis()));
                values.put("book_read_words", String.valueOf(currentPosition));
                values.put("book_read_section_name", content);
                // Only rows whose productid equals this book's id are updated.
                String where = String.format("%s%s", "productid","=?");
                String[] selectionArgs = {bid};
                resolver.update(BookUtils.getUri(mContext), values, where, selectionArgs);
                // Other screens can learn the new progress from the "action_read_progress"
                // broadcast, with the book id, percent and section name.
                Intent intent =new Intent("action_read_progress");
                intent.putExtra("bid", bid);
                intent.putExtra("book_read_progress", readPercent);
                intent.putExtra("book_read_progress_text", content);
                sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Returns the page index stored in book_read_words for this book, or 0 when there is no row.
	 */
	private int getReadProgress(){
		int begin=0;
		String bookId=mBook.getProductID();
		ContentResolver resolver=getContentResolver();
		String selection=String.format("%s%s", "productid"," = ? ");
		String[] selectionArgs={bookId};
		Cursor cursor=resolver.query(BookUtils.getUri(mContext), null, selection, selectionArgs, null);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			begin=cursor.getInt(cursor.getColumnIndex("book_read_words")); 
		}
		cursor.close();
		return begin;
	}
	
	private void saveSharePreference(){
		PrefHelper.putInt(mContext,
				PREF_COMIC_CURRENT_SCREEN_BRIGHT, currentScreenBrightness);
	}
	
	private void getSharePreference(){
		// The current value is the default, so with no stored preference the brightness chosen in
		// init is kept and applied.
		currentScreenBrightness=PrefHelper.getInt(mContext, PREF_COMIC_CURRENT_SCREEN_BRIGHT, currentScreenBrightness);
		ScreenBrightness.setBrightness(this, currentScreenBrightness);
	}
	
	/**
	 * Returns the first section whose name contains sectionName, or 0 when none does: with "Ch 1"
	 * and "Ch 10", searching "Ch 1" matches index 0.
	 */
	private int getPosition(List<Book.Section> list,String sectionName){
		int position=0;
		int length=list.size();
		for (int i = 0; i < length; i++) {
			if(list.get(i).getSectionName().indexOf(sectionName)!=-1){
				position=i;
				break;
			}
		}
		return position;
	}
	

}
