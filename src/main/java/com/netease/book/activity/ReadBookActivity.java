/*
 * Runs a full-screen text reader: onCreate sets up the window, builds a BookPageFactory that holds
 * the reading position (buffer start offset, current page, section name), restores the saved
 * preferences and position, and shows the first page. The PageTurner widget asks the TurnListener
 * to move the factory forward or back, and setPageContent fills the incoming page view from it.
 * Options-menu items open submenus for brightness, font size, a progress seek bar and day/night
 * mode, toggle bookmarks through the content provider with optional cloud tasks, and open the
 * category/bookmark screen. Positions broadcast with the category and bookmark actions are applied
 * by HandlerCategoryOrMarkReceiver. onStop saves preferences, page mapping and read progress
 * through the application's postExe executor and puts the screen-off timeout back. init must run
 * before initPageTurner and openBook, because openBook needs the display size and context, and its
 * preference step recolours turner's page views.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.app.BookApplication;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookMark;
import com.netease.book.model.LocalBook;
import com.netease.book.task.CloudTask;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.util.BookPageFactory;
import com.netease.book.util.BookStringUtils;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.book.util.ScreenBrightness;
import com.netease.book.util.ShareUtils;
import com.netease.book.view.MyPopupWindow;
import com.netease.book.view.PageTurner;
import com.netease.util.NetUtils;
import com.netease.util.PrefHelper;
import com.netease.util.SystemUtils;
import com.netease.util.activity.BaseActivity;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * 读书（文本阅读器）
 */
public class ReadBookActivity extends BaseActivity {

    public static String TAG = "ReadBookActivity";

    /**
     * Static, so it outlives this activity instance. openBook replaces it only when the launching
     * intent carries no position extras. It is set to null when opening fails, which
     * savePageMapping, saveReadProgress and onDestroy check before using it.
     */
    private static LocalBook book; // 书实体

    /**
     * Static and recreated by every openBook from the display width and height. Page text,
     * offsets, font size, section name and read percent for every drawing and saving method come
     * from this one object.
     */
    private static BookPageFactory pagefactory; // 页工厂

    /**
     * Percentage from the intent or a broadcast, -1 when absent. The receiver turns it into an
     * offset: 40 with a 200,000-character buffer gives 80,000.
     */
    private int bookProgress;

    /**
     * Copied from the book in openBook. It is compared with the guide book ID to disable menu
     * items and skip the section lookup, and it keys the page-mapping row.
     */
    private String bookId; // 书ID

    /**
     * Static title that setPageContent writes on every page view.
     */
    public static String bookName;

    /**
     * 0 means day and -1 means night, as set by readModelAdjust. getSharePreference treats any
     * stored value other than 0 as night.
     */
    private int currentReadModel;

    /**
     * Character offset from the intent or a broadcast, -1 when absent.
     */
    private int markBegin;

    /**
     * Default display size in pixels, read in init and passed to the BookPageFactory constructor.
     */
    private int mHeight, mWidth;

    /**
     * Static brightness value kept between 15 and 255 by brightAdjust in steps of 51. It is
     * mirrored into the application object and the preferences.
     */
    public static int currentScreenBrightness;// 当前亮度

    /**
     * Reassigned by each setPageContent call to the icon of the page view it just filled, so
     * addBookMark and deleteBookMark animate the icon on that page.
     */
    private ImageView bookMarkIco; // 书签标签

    /**
     * Drawable ID read from the icon column of the first matching bookmark row in isSaveBookMark.
     */
    private int bookMarkIcoImg;

    private List<ResolveInfo> mShareList; // 分享列表

    private PageTurner turner;

    /**
     * When a book already has this many bookmark rows, addBookMark deletes one before inserting
     * the new mark.
     */
    private static final int MAX_BOOK_MARK = 10;
    
    /**
     * 4 × 60 × 1000 = 240,000 ms, written to the system screen-off timeout while this screen is
     * visible.
     */
    private static final int SCREEN_DELAY = 4 * 60 * 1000 ;//4min

    /**
     * Preference keys that saveSharePreference writes and getSharePreference reads back.
     */
    private static final String PREF_CURRENT_FONT_SIZE = "current_font_size";

    private static final String PREF_CURRENT_READ_MODEL = "current_read_model";

    private static final String PREF_CURRENT_SCREEN_BRIGHT = "current_screen_btight";

    private Context mContext; // 上下文

    private LayoutInflater mLayoutInflater; // 布局填充

    /**
     * Each of the three submenu builders replaces this view and the window below, so onDestroy can
     * only dismiss the most recent one.
     */
    private View mSubMenuView; // 子菜单视图

    private PopupWindow mSubMenuWindow; // 子菜单窗口

    /**
     * The menu item IDs run from 1000 to 1007 as offsets from this base. The base is also the
     * group and order of every item, and onPrepareOptionsMenu and onMenuItemSelected find items by
     * these IDs.
     */
    public static final int MENU_BASE = 1000;

    public static final int MENU_SHARE = MENU_BASE + 0; // 分享

    public static final int MENU_UPMESSAGE = MENU_BASE + 1; // 随感

    public static final int MENU_CATALOG_BOOKMARK = MENU_BASE + 2; // 目录/书签

    public static final int MENU_ADD_BOOKMARK = MENU_BASE + 3; // 添加书签

    public static final int MENU_BRIGHT = MENU_BASE + 4; // 亮度

    public static final int MENU_FONT = MENU_BASE + 5; // 字体

    public static final int MENU_PROGRESS = MENU_BASE + 6; // 进度

    public static final int MENU_READ_MODEL = MENU_BASE + 7; // 阅读模式

    /**
     * Request code used when opening the category/bookmark screen for a result.
     */
    public final static int REQUEST_CODE = 1008; // 请求Code

    /**
     * Action strings that onCreate registers the receiver for.
     */
    public static String INTENT_FILTER_CATEGORY = "category"; // 目录过滤标识

    public static String INTENT_FILTER_BOOK_MARK = "book_mark"; // 书签过滤标识

    private BroadcastReceiver mReceiver; // 接收器

    /**
     * Section name from the intent or a broadcast. The receiver looks it up in the factory's text
     * buffer when no percent or offset is given.
     */
    private String mSection;

    private BookApplication app;

    private CloudSync mCloud;

    /**
     * Holds the last bookmark-check cursor, so onDestroy can close it if it is still set.
     */
    private Cursor cursor;

    /**
     * Strip image that is shown in day mode and hidden in night mode by readModelAdjust.
     */
    private ImageView pageWidgetStrip;
    
    private Toast toast;
    
    /**
     * 保存默认屏幕超时
     */
    private int defTimeOut = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // These layout flags let the window extend past the screen decorations, together with
        // makeFullScreen(true) on the next line.
        attrs.flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
        getWindow().setAttributes(attrs);
        makeFullScreen(true);
        setContentView(R.layout.read_book_activity);
        /* 初始化数据 */
        init();
        initPageTurner();

        // openBook may call finish, but the steps below still run. The receiver is therefore
        // registered in every case, and the unregister in onDestroy always has a matching
        // registration.
        openBook();
        mReceiver = new HandlerCategoryOrMarkReceiver();
        // The CloudSync object is created only after openBook, so the opening path itself never
        // uses it.
        mCloud = new CloudSync(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_FILTER_BOOK_MARK);
        filter.addAction(INTENT_FILTER_CATEGORY);
        registerReceiver(mReceiver, filter);

        //保存系统屏幕超时并设置为4分钟(毫秒)
        defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_DELAY);
        // The user's screen-off timeout is read first, with 4 minutes as the fallback, and then
        // replaced with 4 minutes. onStop and onDestroy write the saved value back, and onRestart
        // sets 4 minutes again.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_DELAY);

    }

    /**
     * 初始化
     */
    private void init() {
        mContext = this;
        mLayoutInflater = LayoutInflater.from(this);
        app = (BookApplication) getApplicationContext();
        // An application brightness of 0 means no value has been captured yet. The first reader
        // screen takes the system brightness and stores it; later screens reuse the stored value.
        if (app.getBrightness() == 0) {
            currentScreenBrightness = SystemUtils.getScreenBrightness(this);// 获取当前系统亮度
            app.setBrightness(currentScreenBrightness);
        } else {
            currentScreenBrightness = app.getBrightness();
        }
        ScreenBrightness.setBrightness(this, currentScreenBrightness); // 设置当前亮度
        // Share targets are those that handle the message/rfc822 MIME type.
        mShareList = SystemUtils.getShareTargets(this, "message/rfc822");// 获取分享列表
        Display display = getWindowManager().getDefaultDisplay();
        mWidth = display.getWidth();
        mHeight = display.getHeight();
        // The strip is needed before openBook, because readModelAdjust toggles its visibility
        // during preference loading.
        pageWidgetStrip = (ImageView)findViewById(R.id.main_bg_strip);
    }

    /**
     * 打开书籍
     */
    private void openBook() {

        // The factory must exist before getSharePreference, which sets its font size and reads its
        // line count.
        pagefactory = new BookPageFactory(mWidth, mHeight);

        /* 获取Preferrence */
        getSharePreference();

        Intent intent = this.getIntent();
        // The position extras here only decide where the book comes from. Positioning itself uses
        // the saved progress read below.
        bookProgress = intent.getIntExtra("book_progress", -1);
        markBegin = intent.getIntExtra("mark_begin", -1);
        mSection = intent.getStringExtra("section_name");
        // Only a launch with no percent, no offset and no section name takes the book from the
        // parcelable extra. Any other launch reuses the static book from an earlier open.
        if (bookProgress == -1 && markBegin == -1 && TextUtils.isEmpty(mSection)) {
            book = intent.getExtras().getParcelable("parcelable_data_item");

            if (null == book) {
                // With no book there is nothing to show: the screen warns, closes and opens the
                // local shelf instead.
                Tips(R.string.not_find_book);
                finish();
                startActivity(new Intent(this, LocalShelfActivity.class));
                return;
            }
        }

        // Restores the saved current page and section name first. getReadProgress, called a few
        // lines down, overwrites the section name again when the book has a progress row.
        getPageMapping();

        try {
            book.readFromJSONObject();
            bookId = book.getProductID();
            bookName = book.getShortName();
            // 打开书籍
            pagefactory.openbook(book.getBookDir());
            // The start offset is the saved book_read_words value, or 0 for a book with no
            // progress row.
            pagefactory.setmMbBufBegin(getReadProgress());
            // 加载目录
            pagefactory.setBookList(book.getSectionList());
            // 加载当前页内容
            pagefactory.getNewPage();
            // Only the current page gets text now. Both views get the font size, so the first turn
            // reveals a page in the same size.
            setPageContent(turner.getCurrentPage());
            setPageFontSize(turner.getCurrentPage());
            setPageFontSize(turner.getNextPage());
        } catch (Exception e) {
            // On any failure the book reference is cleared, so later null checks such as the one
            // in onDestroy skip the cloud upload, and the screen closes.
            book = null;
            e.printStackTrace();
            Tips(R.string.not_find_book);
            finish();
        }
    }

    /*
     * 按钮的OnClick调用菜单
     */
    public void showMenu(View v) {
        // A synthetic MENU key-down is dispatched, so the on-screen button opens the same options
        // menu as the hardware key.
        KeyEvent kevent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MENU);
        dispatchKeyEvent(kevent);
    }

    private void initPageTurner() {
        turner = (PageTurner) findViewById(R.id.main_page_widget);
        // The factory is moved before each turn is allowed, and onNotTurned moves it back the
        // opposite way. A turn the widget abandons therefore leaves the factory on the page still
        // shown.
        turner.setTurnListener(new PageTurner.TurnListener() {

            public boolean onWillTurn(View currentPage, View nextPage,
                    boolean turnedNext) {
                if (turnedNext) {
                    try {
                        // An IOException while advancing returns false without touching the views.
                        pagefactory.nextPage();
                    } catch (IOException e) {
                        return false;
                    }
                    // Once the factory reports the last page after advancing, the end tip is shown
                    // and false is returned, so the page is not turned.
                    if (pagefactory.islastPage()) {
                        showFirstOrEndPage(R.string.end_page);
                        return false;
                    } else {
                        setPageContent(nextPage);
                    }
                } else {
                    try {
                        pagefactory.prePage();
                    } catch (IOException e) {
                        return false;
                    }
                    if (pagefactory.isfirstPage()) {
                        showFirstOrEndPage(R.string.first_page);
                        return false;
                    } else {
                        // A backward turn fills the same incoming view with the previous page's
                        // text.
                        setPageContent(nextPage);
                    }
                }

                return true;
            }

            public void onTurned(View currentPage, boolean turnedNext) {

            }

            public void onNotTurned(View nextPage, boolean turnedNext) {
                if (turnedNext) {
                    try {
                        pagefactory.prePage();
                    } catch (IOException e1) {

                    }
                } else {
                    try {
                        pagefactory.nextPage();
                    } catch (IOException e) {

                    }
                }
            }

            public void onInit(View currentPage) {
            }

            // Each call inflates a fresh book_page layout with no parent for the widget to use as
            // a page.
            public View getTurnView() {
                return mLayoutInflater.inflate(R.layout.book_page, null);
            }

        });
    }

    /**
     * Shows the tip text in a centred popup for about one second. A background thread sleeps, then
     * posts the dismiss to the UI thread, because views may only be changed there.
     */
    private void showFirstOrEndPage(int tip) {
        final View v = mLayoutInflater.inflate(R.layout.book_progress_message,
                null);
        TextView percentage = (TextView) v.findViewById(R.id.progress_percentage);
        final PopupWindow msg = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        percentage.setText(this.getString(tip));
        msg.showAtLocation(v, Gravity.CENTER, 0, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        msg.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Besides filling the title, text, percent and section, this rebinds bookMarkIco to this
     * view's icon. Every call also runs a provider query through isSaveBookMark.
     */
    private void setPageContent(View v) {
        if (null != v) {
            TextView bookTitle = (TextView) v.findViewById(R.id.book_title);
            TextView bookReadProgress = (TextView) v.findViewById(R.id.book_read_progress);
            TextView bookSectionName = (TextView) v.findViewById(R.id.book_section_name);
            TextView bookContent = (TextView) v.findViewById(R.id.book_page);
            bookMarkIco = (ImageView) v.findViewById(R.id.book_mark_icon);
            String currentContent = pagefactory.getContent();
            bookTitle.setText(ReadBookActivity.bookName);
            bookContent.setText(currentContent);
            bookReadProgress.setText(pagefactory.getReadPercent());
            bookSectionName.setText(pagefactory.getmSectionName());

            // 设置书签是否保存
            if (isSaveBookMark()) {
                bookMarkIco.setImageResource(bookMarkIcoImg);
                bookMarkIco.setVisibility(View.VISIBLE);
            } else {
                bookMarkIco.setVisibility(View.GONE);
            }
        }
    }

    public void setPageFontSize(View v) {
        if (null != v) {
            TextView bookContent = (TextView) v.findViewById(R.id.book_page);
            // A factory size of 0 falls back to 25.
            int fontSize = pagefactory.getMfontSize() == 0 ? 25 : pagefactory.getMfontSize();
            // 设置字体
            bookContent.setTextSize(fontSize / getResources().getDisplayMetrics().density);
            // Extra line spacing is half the font size, cast to int (25 gives 12), with a
            // multiplier of 1.
            bookContent.setLineSpacing((int) (fontSize * 0.5), 1);
        }
    }

    private void setPageReadModel(View v) {
        if (null != v) {
            TextView bookTitle = (TextView) v.findViewById(R.id.book_title);
            TextView bookReadProgress = (TextView) v.findViewById(R.id.book_read_progress);
            TextView bookSectionName = (TextView) v.findViewById(R.id.book_section_name);
            TextView bookContent = (TextView) v.findViewById(R.id.book_page);

            // 0 selects the day colours; any other value selects night. The widget background is
            // recoloured together with the text.
            if (currentReadModel == 0) {
                bookTitle.setTextColor(getResources().getColor(R.color.text_grey_color));
                bookReadProgress.setTextColor(getResources().getColor(R.color.text_grey_color));
                bookSectionName.setTextColor(getResources().getColor(R.color.text_grey_color));
                bookContent.setTextColor(getResources().getColor(R.color.text_content));
                turner.setBgColor(getResources().getColor(R.color.text_bg_day));

            } else {
                bookTitle.setTextColor(getResources().getColor(R.color.text_night));
                bookReadProgress.setTextColor(getResources().getColor(R.color.text_night));
                bookSectionName.setTextColor(getResources().getColor(R.color.text_night));
                bookContent.setTextColor(getResources().getColor(R.color.text_night));
                turner.setBgColor(getResources().getColor(R.color.text_bg_night));
            }
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Goes back to full screen once the menu closes. onPrepareOptionsMenu leaves full screen
        // while the menu is shown.
        makeFullScreen(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The title shows whether the current position is bookmarked, and onMenuItemSelected reads
        // this same title to choose between adding and removing.
        if (isSaveBookMark()) {
            menu.findItem(MENU_ADD_BOOKMARK).setTitle(R.string.menu_remove_bookmark).setIcon(R.drawable.icon_bookmark_sub);
        } else {
            menu.findItem(MENU_ADD_BOOKMARK).setTitle(R.string.menu_add_bookmark).setIcon(R.drawable.icon_bookmark_add);
        }

        // In night mode (-1) the item offers day mode, otherwise night mode. The title again
        // drives what onMenuItemSelected does.
        if (currentReadModel == -1) {
            menu.findItem(MENU_READ_MODEL).setTitle(R.string.menu_day_model).setIcon(R.drawable.icon_day);
        } else {
            menu.findItem(MENU_READ_MODEL).setTitle(R.string.menu_night_model).setIcon(R.drawable.icon_night);
        }
        makeFullScreen(false);

        // 新手导航禁用目录、书签、随感和分享
        if (bookId.equals(getString(R.string.guide_book_id))) {
            menu.findItem(MENU_CATALOG_BOOKMARK).setEnabled(false);
            menu.findItem(MENU_ADD_BOOKMARK).setEnabled(false);
            menu.findItem(MENU_UPMESSAGE).setEnabled(false);
            menu.findItem(MENU_SHARE).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsNeteaseMenu(Menu menu) {
        // Adds eight items whose IDs are the MENU_ constants that the prepare and select handlers
        // look up.
        menu.add(MENU_BASE, MENU_CATALOG_BOOKMARK, MENU_BASE, R.string.menu_catalog_bookmark).setIcon(R.drawable.icon_contents);
        menu.add(MENU_BASE, MENU_ADD_BOOKMARK, MENU_BASE, R.string.menu_add_bookmark).setIcon(R.drawable.icon_bookmark_add);
        menu.add(MENU_BASE, MENU_UPMESSAGE, MENU_BASE, R.string.menu_upmessage).setIcon(R.drawable.icon_comments);
        menu.add(MENU_BASE, MENU_SHARE, MENU_BASE, R.string.menu_share).setIcon(R.drawable.icon_share);
        menu.add(MENU_BASE, MENU_BRIGHT, MENU_BASE, R.string.menu_bright).setIcon(R.drawable.icon_brightness);
        menu.add(MENU_BASE, MENU_FONT, MENU_BASE, R.string.menu_font).setIcon(R.drawable.icon_font);
        menu.add(MENU_BASE, MENU_PROGRESS, MENU_BASE, R.string.menu_progress).setIcon(R.drawable.icon_progress);
        menu.add(MENU_BASE, MENU_READ_MODEL, MENU_BASE, R.string.menu_read_model).setIcon(R.drawable.icon_day);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SHARE:// 分享
            shareBook();
            break;
        case MENU_UPMESSAGE:// 随感
            Intent i = new Intent(mContext,
                    CommentsActivity.class);
            // The comments screen gets the comments ID, board ID and short name of the open book.
            i.putExtra("comments_id", book.getCommentsId());
            i.putExtra("board_id", book.getBoardId());
            i.putExtra("book_name", book.getShortName());
            startActivity(i);
            break;
        case MENU_CATALOG_BOOKMARK:// 目录/书签
            Intent intent = new Intent(ReadBookActivity.this,
                    CategoryAndMarkTabActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("book_id", book.getProductID());
            bundle.putInt("type", 0);
            bundle.putString("section_name", pagefactory.getmSectionName());
            // The book length comes from the static buffer length on BookPageFactory.
            bundle.putInt("book_length", BookPageFactory.mBufferLen);
            bundle.putParcelable("parcelable_data_item", book);
            intent.putExtras(bundle);
            // The position picked on that screen is applied when a broadcast with the category or
            // bookmark action reaches the receiver registered in onCreate.
            startActivityForResult(intent, REQUEST_CODE); // 携带书籍完整信息
            break;
        case MENU_ADD_BOOKMARK:// 添加书签
            // The title is flipped before the write, so the menu shows the opposite action next
            // time.
            if (item.getTitle().equals(getString(R.string.menu_add_bookmark))) {
                item.setTitle(R.string.menu_remove_bookmark);
                addBookMark();
            } else {
                item.setTitle(R.string.menu_add_bookmark);
                deleteBookMark();
            }
            break;
        case MENU_BRIGHT:// 亮度
            brightAdjust();
            break;
        case MENU_FONT:// 字体
            fontAdjust();
            break;
        case MENU_PROGRESS:// 进度
            setReadProgress();
            break;
        case MENU_READ_MODEL:// 阅读模式
            // A title reading night mode means the user chose night: the night background colour
            // is passed, and readModelAdjust maps it to -1.
            if (item.getTitle().equals(getString(R.string.menu_night_model))) {
                readModelAdjust(R.color.text_bg_night);
            } else {
                readModelAdjust(R.color.text_bg_day);
            }
            break;
        }
        // Returns false for every item, including the handled ones.
        return false;
    }

    /**
     * Deletes any row with the same book ID and start offset, then inserts. Bookmarking the same
     * offset twice replaces the row rather than adding a second one.
     */
    private void insertOrUpdateBookMark(ContentResolver resolver, BookMark bookMark) {
        String where = String.format("%s%s%s%s", "book_id", "=? and ", "mark_begin", "=?");
        String[] whereArgs = {
                bookMark.getBookId(),
                new Integer(bookMark.getMarkBegin()).toString() };
        resolver.delete(BookContentProvider.BookMarksDbHelper.getUri(), where, whereArgs);
        ContentValues cv = bookMark.generateContentValues();
        resolver.insert(BookContentProvider.BookMarksDbHelper.getUri(), cv);
    }

    private int getNewBookMarkIco() {
        // nextInt(6) yields 0 to 5. A 3 picks book_mark_icon3, and 0 falls through to the default
        // book_mark_icon0.
        int i = new Random().nextInt(6);
        int bookMarkIcon = R.drawable.book_mark_icon0;
        switch (i) {
        case 1:
            bookMarkIcon = R.drawable.book_mark_icon1;
            break;
        case 2:
            bookMarkIcon = R.drawable.book_mark_icon2;
            break;
        case 3:
            bookMarkIcon = R.drawable.book_mark_icon3;
            break;
        case 4:
            bookMarkIcon = R.drawable.book_mark_icon4;
            break;
        case 5:
            bookMarkIcon = R.drawable.book_mark_icon5;
            break;
        default:
            break;
        }
        return bookMarkIcon;
    }

    private void addBookMark() {
        final ContentResolver resolver = getContentResolver();
        // The toast and icon animation happen on the UI thread at once. The database work below is
        // queued through postExe.
        toast = Toast.makeText(mContext, R.string.add_bookmark, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // set the book mark ico
        final int icon = getNewBookMarkIco();
        bookMarkIco.setImageResource(icon);
        bookMarkIco.setVisibility(View.VISIBLE);
        bookMarkIco.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.book_mark_add_from_right));

        ((BookApplication) getApplication()).postExe(new Runnable() {
            @Override
            public void run() {

                Uri uri = BookContentProvider.BookMarksDbHelper.getUri();
                String id = book.getProductID();
                String date = String.valueOf(System.currentTimeMillis());
                // Offset, content and percent are read from the factory when the task runs, not
                // when the menu item was tapped.
                int markBegin = pagefactory.getmMbBufBegin();
                String markContent = pagefactory.getContentByMark();
                String bookProgress = pagefactory.getReadPercent();

                BookMark bookMark = new BookMark();
                bookMark.setBookId(id);
                bookMark.setReadDate(date);
                bookMark.setMarkBegin(markBegin);
                bookMark.setContent(markContent);
                bookMark.setBookProgress(bookProgress);
                bookMark.setType(0);
                bookMark.setIcon(icon);
                // The bookmark ID is the book ID and the mark's offset joined by "-", then base64
                // encoded as UTF-8, as CloudTask builds it for the cloud.
                String bookMarkId = id + "-" + markBegin;
                bookMarkId = BookStringUtils.base64Encode(bookMarkId, "utf-8");
                bookMark.setBookMarkId(bookMarkId);

                String where = String.format("%s%s", "book_id", " = ? ");
                String[] whereArgs = {
                        id,
                };
                Cursor cur = resolver.query(uri, null, where, whereArgs, null);
                // 超出书签上限时先删除最早的一条
                if (cur.getCount() >= MAX_BOOK_MARK) {
                    cur.moveToFirst();
                    int markId = cur.getInt(0);
                    String[] whereArgItem = { String.valueOf(markId) };
                    where = String.format("%s%s", "_id", " = ?");
                    resolver.delete(uri, where, whereArgItem);
                    insertOrUpdateBookMark(resolver, bookMark);
                } else {
                    insertOrUpdateBookMark(resolver, bookMark);
                }
                cur.close();
                // The cloud copy is sent only when the network is available and cloud sync is on.
                // It carries the product ID, the offset and the mark content, read again from the
                // factory.
                if (NetUtils.isAvailable(mContext)
                        && mCloud.isCloudOpen()) {
                    new CloudTask(mContext, mCloud,
                            DataAsyncTask.TASK_CLOUD_TYPE_ADD_BOOKMARK, mCloud)
                            .execute(book.getProductID(), pagefactory.getmMbBufBegin(), pagefactory.getContentByMark());
                }

            }
        });
    }

    private void deleteBookMark() {
        // set the book mark ico
        bookMarkIco.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.book_mark_cancel_from_left));
        bookMarkIco.setVisibility(View.GONE);

        final ContentResolver resolver = getContentResolver();
        ((BookApplication) getApplication()).postExe(new Runnable() {
            @Override
            public void run() {
                Uri uri = BookContentProvider.BookMarksDbHelper.getUri();
                // Removes every row for this book whose start offset equals the factory's current
                // offset.
                String where = String.format("%s%s%s%s", "book_id", "=? and ", "mark_begin", " =? ");
                String[] whereArgs = { book.getProductID(), new Integer(pagefactory.getmMbBufBegin()).toString() };
                resolver.delete(uri, where, whereArgs);
                toast = Toast.makeText(mContext, R.string.remove_bookmark, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Under the same network and cloud conditions as adding, a single-bookmark delete
                // is sent for the product ID and offset.
                if (NetUtils.isAvailable(mContext)
                        && mCloud.isCloudOpen()) {
                    new CloudTask(
                            mContext, mCloud,
                            DataAsyncTask.TASK_CLOUD_TYPE_DELETE_BOOKMARK_SINGLE, mCloud)
                            .execute(book.getProductID(), pagefactory.getmMbBufBegin());
                }
            }

        });
    }

    private void shareBook() {
        String shareText = getString(R.string.share_book_text1);
        String bookName = book.getShortName();
        String author = book.getAuthor();
        // The share text is share_book_text1, then the book name, "》，", the author and "。", passed
        // with the book's web URL.
        ShareUtils.showShareBox(mContext, getResources(), shareText + bookName + "》，" + author + "。", book.getWebUrl());
    }

    private void readModelAdjust(int color) {
        // The colour resource decides the mode: night gives -1 and hides the strip, day gives 0
        // and shows it. Any other colour leaves the mode alone but is still applied.
        switch (color) {
        case R.color.text_bg_night:
            currentReadModel = -1;
            pageWidgetStrip.setVisibility(View.GONE);
            break;
        case R.color.text_bg_day:
            currentReadModel = 0;
            pageWidgetStrip.setVisibility(View.VISIBLE);
            break;
        }
        // Both the view background and the widget's own page background colour are set, then both
        // page views are recoloured.
        turner.setBackgroundColor(getResources().getColor(color));
        turner.setBgColor(getResources().getColor(color));

        setPageReadModel(turner.getCurrentPage());
        setPageReadModel(turner.getNextPage());
    }

    private void setReadProgress() {
        // Each call inflates a new submenu and popup, replacing the previous ones in the fields.
        mSubMenuView = mLayoutInflater.inflate(R.layout.submenu_progress, null);
        mSubMenuWindow = new MyPopupWindow(ReadBookActivity.this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mSubMenuWindow.setContentView(mSubMenuView);

        final SeekBar readProgress = (SeekBar) mSubMenuView.findViewById(R.id.seekbar_progress);
        final View v = mLayoutInflater.inflate(R.layout.book_progress_message,
                null);
        final TextView percentage = (TextView) v.findViewById(R.id.progress_percentage);
        int mbBufBegin = pagefactory.getmMbBufBegin();
        int readProgressValue = 0;
        // The starting seek value is the offset as a share of the buffer. For example, 25,000 of
        // 100,000 gives 25, and offset 0 gives 0.
        if (mbBufBegin != 0)
            readProgressValue = (int) (((float) mbBufBegin / pagefactory.getmBufferLen()) * 100);

        TextView currentValue = (TextView) turner.getCurrentPage().findViewById(R.id.book_read_progress);
        // When the page label reads exactly "100.0%", the bar starts at 100 even if the offset
        // ratio is lower.
        if (currentValue.getText().equals("100.0%")) {
            readProgressValue = 100;
        }
        readProgress.setProgress(readProgressValue);
        mSubMenuWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM,
                0, 0);

        final PopupWindow progressMsg = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressMsg.setAnimationStyle(R.style.PopupAnimation);
        // One dismiss runnable is shared, so starting a new drag can cancel a dismiss that is
        // still pending.
        final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                progressMsg.dismiss();
            }
        };

        readProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 消失提示浮窗
                v.postDelayed(dismissRunnable, 500);

                int progress = readProgress.getProgress();
                int bufferLength = pagefactory.getmBufferLen();
                // 计算页的长度
                int pageLen = pagefactory.getmLineCount() * pagefactory.getmSize();

                // 设置起始页数
                pagefactory.setmCurrentPage((int) (bufferLength / pageLen * progress * 0.01));
                if (progress != 100) {
                    // Progress 30 gives begin 30,000. The end is set equal to the begin, so
                    // getNewPage builds the page forward from there.
                    pagefactory.setmMbBufBegin((int) (bufferLength * progress * 0.01));
                    pagefactory.setmMbBufEnd(pagefactory.getmMbBufBegin());
                } else {// 阅读进度为100，强行跳到正文最后一页
                    // At 100, the start is placed 60 characters before the buffer end (99,940 for
                    // 100,000), so a page of final text is shown.
                    pagefactory.setmMbBufBegin((int) (bufferLength * progress * 0.01) - 60);
                }
                try {
                    pagefactory.getNewPage();
                    String section = "";
                    // The guide book skips the lookup and keeps an empty section name. Other books
                    // look up the section that contains the new offset.
                    if (!bookId.equals(getString(R.string.guide_book_id)))
                        section = pagefactory.getSectionNameWithBufBegin(book.getSectionList(), pagefactory.getmMbBufBegin());
                    // Names longer than SECTION_NAME_MAX_LENGTH are cut to that length.
                    if (section.length() > BookPageFactory.SECTION_NAME_MAX_LENGTH) {
                        section = section.substring(0, BookPageFactory.SECTION_NAME_MAX_LENGTH);
                    }
                    pagefactory.setmSectionName(section);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the current page view is refilled; the next page is filled on the next
                // turn.
                setPageContent(turner.getCurrentPage());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 取消已经提交的消失浮窗请求
                v.removeCallbacks(dismissRunnable);
                if (!progressMsg.isShowing()) {
                    progressMsg.showAtLocation(
                            (View) findViewById(R.id.main), Gravity.CENTER,
                            0, 0);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // The popup label follows the bar on every change, as the progress followed by
                // "%".
                percentage.setText(ReadBookActivity.this.getString(
                        R.string.progress_msg, progress + "%"));
            }

        });
    }

    private void fontAdjust() {
        mSubMenuView = mLayoutInflater.inflate(R.layout.submenu_font, null);
        mSubMenuWindow = new MyPopupWindow(ReadBookActivity.this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mSubMenuWindow.setContentView(mSubMenuView);
        mSubMenuWindow.showAtLocation(mSubMenuView, Gravity.BOTTOM, 0, 0);
        final RelativeLayout fontDecrease = (RelativeLayout) mSubMenuView.findViewById(R.id.font_decrease);
        final RelativeLayout fontIncrease = (RelativeLayout) mSubMenuView.findViewById(R.id.font_increase);

        // Each button is disabled on opening when the size already sits at that end of the range.
        if (pagefactory.getMfontSize() == pagefactory.getMinFontSize()) {
            fontDecrease.setEnabled(false);
        }

        if (pagefactory.getMfontSize() == pagefactory.getMaxFontSize()) {
            fontIncrease.setEnabled(false);
        }

        fontDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontIncrease.setEnabled(true);
                try {
                    // The returned value is compared with 0 here and with getFontSizeLength() - 1
                    // below, the two ends of the size range, to show the tip and disable the
                    // button.
                    if (pagefactory.decreaseFontSize() == 0) {
                        Tips(R.string.font_minsize);
                        fontDecrease.setEnabled(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Both views take the new size, and the current page is refilled because the text
                // that fits on a page changes with the size.
                setPageFontSize(turner.getCurrentPage());
                setPageFontSize(turner.getNextPage());
                setPageContent(turner.getCurrentPage());
                pagefactory.setMfontSize(pagefactory.getMfontSize());
            }
        });

        fontIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontDecrease.setEnabled(true);
                try {
                    if (pagefactory.increasefontSize() == pagefactory.getFontSizeLength() - 1) {
                        Tips(R.string.font_maxsize);
                        fontIncrease.setEnabled(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setPageFontSize(turner.getCurrentPage());
                setPageFontSize(turner.getNextPage());
                setPageContent(turner.getCurrentPage());
                pagefactory.setMfontSize(pagefactory.getMfontSize());
            }
        });
    }

    private void brightAdjust() {
        mSubMenuView = mLayoutInflater.inflate(R.layout.submenu_bright, null);
        mSubMenuWindow = new MyPopupWindow(ReadBookActivity.this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mSubMenuWindow.setContentView(mSubMenuView);
        mSubMenuWindow.showAtLocation(mSubMenuView, Gravity.BOTTOM, 0, 0);
        final RelativeLayout brightDecrease = (RelativeLayout) mSubMenuView.findViewById(R.id.bright_decrease);
        final RelativeLayout brightIncrease = (RelativeLayout) mSubMenuView.findViewById(R.id.bright_increase);

        // The value is clamped into the 15 to 255 range on opening, and a button at its limit is
        // disabled.
        if (currentScreenBrightness <= 15) {
            currentScreenBrightness = 15;
            brightDecrease.setEnabled(false);
        }

        if (currentScreenBrightness >= 255) {
            currentScreenBrightness = 255;
            brightIncrease.setEnabled(false);
        }

        brightDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightIncrease.setEnabled(true);
                // Steps of 51: 255, 204, 153, 102, 51, then 0, which is raised to 15 with the
                // minimum tip.
                currentScreenBrightness -= 51;
                if (currentScreenBrightness <= 15) {
                    currentScreenBrightness = 15;
                    Tips(R.string.bright_minsize);
                    brightDecrease.setEnabled(false);
                }
                ScreenBrightness.setBrightness(ReadBookActivity.this,
                        currentScreenBrightness);
                // Stored in the application object, so the next reader screen's init reuses it.
                app.setBrightness(currentScreenBrightness);
            }
        });

        brightIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightDecrease.setEnabled(true);
                // Starting at 15 the steps are 66, 117, 168, 219, then 270, which is cut to 255
                // with the maximum tip. Reaching exactly 255 leaves the button enabled until the
                // next tap.
                currentScreenBrightness += 51;
                if (currentScreenBrightness > 255) {
                    currentScreenBrightness = 255;
                    Tips(R.string.bright_maxsize);
                    brightIncrease.setEnabled(false);
                }
                ScreenBrightness.setBrightness(ReadBookActivity.this, currentScreenBrightness);
                app.setBrightness(currentScreenBrightness);
            }
        });
    }

    public class HandlerCategoryOrMarkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast fields are applied in priority order: percent, then offset, then
            // section name.
            bookProgress = intent.getIntExtra("book_progress", -1);
            markBegin = intent.getIntExtra("mark_begin", -1);
            mSection = intent.getStringExtra("section_name");
            if (bookProgress != -1)
                pagefactory.setmMbBufBegin((int) (bookProgress * 0.01 * pagefactory.getmBufferLen()));
            else if (markBegin != -1)
                pagefactory.setmMbBufBegin(markBegin);
            else {
                // The start is the section name's first index in the static text buffer. A name
                // that is not found gives -1, which is passed on unchanged.
                int sectionIndex = BookPageFactory.mSBuffer.indexOf(mSection);
                pagefactory.setmMbBufBegin(sectionIndex);
            }
            try {
                pagefactory.getNewPage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the current page view is refilled at the new position.
            setPageContent(turner.getCurrentPage());

        }
    }

    private boolean isSaveBookMark() {
        boolean isSave = false;
        String productID = book.getProductID();
        int markBegin = pagefactory.getmMbBufBegin();
        ContentResolver resolver = ReadBookActivity.this.getContentResolver();
        // A row matches on the book ID and either the same start offset or the same read-percent
        // text. A mark at another offset with equal percent text also counts as saved.
        String where = String.format("%s%s%s%s%s%s", "book_id", " = ? and (",
                "mark_begin",
                " =? or ", "book_progress", " =? )");
        String[] whereArgs = {
                productID,
                String.valueOf(markBegin),
                pagefactory.getReadPercent() };
        // The cursor is kept in a field and closed once the icon is read.
        cursor = resolver.query(BookContentProvider.BookMarksDbHelper.getUri(), null, where, whereArgs, null);
        if (cursor.getCount() > 0) {
            isSave = true;
            cursor.moveToFirst();
            // The icon is taken from the first matching row.
            bookMarkIcoImg = cursor.getInt(cursor
                    .getColumnIndex("icon"));
        }
        cursor.close();
        return isSave;
    }

    /**
     * Returns the saved book_read_words offset from the book table, or 0 when the product has no
     * row. When there is a row, it also sets the factory's section name.
     */
    private int getReadProgress() {
        int begin = 0;
        String productID = book.getProductID();
        ContentResolver resolver = getContentResolver();
        String where = String.format("%s%s",
                "productid", " = ? ");
        String[] whereArgs = { productID };
        Cursor cursor = resolver.query(BookUtils.getUri(mContext), null, where,
                whereArgs, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            begin = cursor.getInt(cursor
                    .getColumnIndex("book_read_words"));
            // The guide book always gets its fixed name; other books get the stored section name.
            if (productID.equals(getString(R.string.guide_book_id))) {
                pagefactory.setmSectionName(getString(R.string.guide_book_name));
            } else {
                pagefactory.setmSectionName(cursor.getString(cursor
                        .getColumnIndex("book_read_section_name")));
            }

        }
        cursor.close();
        return begin;
    }

    private void getSharePreference() {
        // Each saved value defaults to the current one, and the font size defaults to the
        // factory's own size.
        currentScreenBrightness = PrefHelper.getInt(mContext, PREF_CURRENT_SCREEN_BRIGHT, currentScreenBrightness);
        int currentFontSize = PrefHelper.getInt(mContext, PREF_CURRENT_FONT_SIZE, pagefactory.getMfontSize());
        pagefactory.setMfontSize(currentFontSize);
        pagefactory.getLineCount();
        // The page views may not be created yet, and setPageFontSize ignores a null view.
        setPageFontSize(turner.getCurrentPage());
        setPageFontSize(turner.getNextPage());

        // A missing preference means day mode (0), and any other stored value restores night mode.
        currentReadModel = PrefHelper.getInt(mContext, PREF_CURRENT_READ_MODEL, 0);

        ScreenBrightness.setBrightness(this, currentScreenBrightness);

        if (currentReadModel == 0) {
            readModelAdjust(R.color.text_bg_day);
        } else {
            readModelAdjust(R.color.text_bg_night);
        }
    }

    /**
     * Reads the first page-mapping row for the book. A current_page of -1 becomes 0, and with no
     * row the page is 0 and the section name is null.
     */
    public void getPageMapping() {
        int begin = 0, currentPage = 0;
        String productId = book.getProductID();
        String sectionName = null;
        ContentResolver resolver = getContentResolver();

        String where = String.format("%s%s",
                "book_id", " = ? ");
        String[] whereArgs = { productId };
        Cursor cursor = resolver.query(BookContentProvider.PageMappingHelper
                .getUri(), null, where, whereArgs, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            begin = cursor
                    .getInt(cursor
                            .getColumnIndex("current_page"));
            sectionName = cursor
                    .getString(cursor
                            .getColumnIndex("section_name"));
            if (begin == -1) {
                begin = 0;
            }
            currentPage = begin;
        }
        cursor.close();
        pagefactory.setmCurrentPage(currentPage == -1 ? 0 : currentPage);
        pagefactory.setmSectionName(sectionName);
    }

    /**
     * Runs synchronously in onStop, unlike the two database saves that follow it there.
     */
    private void saveSharePreference() {
        PrefHelper.putInt(mContext, PREF_CURRENT_SCREEN_BRIGHT, currentScreenBrightness);
        PrefHelper.putInt(mContext, PREF_CURRENT_FONT_SIZE, pagefactory.getMfontSize());
        PrefHelper.putInt(mContext, PREF_CURRENT_READ_MODEL, currentReadModel);
    }

    /**
     * Queued through postExe, so the page and offset are read from the factory when the task runs.
     */
    public void savePageMapping() {
        if (book == null)
            return;
        ((BookApplication) getApplication()).postExe(new Runnable() {
            @Override
            public void run() {

                int begin = pagefactory.getmMbBufBegin();
                int page = pagefactory.getmCurrentPage();
                // Page 0 always stores offset 0, whatever the factory's start offset is.
                if (page == 0) {
                    begin = 0;
                }
                ContentValues value = new ContentValues();
                value.put("book_id", bookId);
                value.put("begin", begin);
                value.put("current_page",
                        page);
                value.put("section_name",
                        pagefactory.getmSectionName());

                ContentResolver resolver = getContentResolver();
                // Delete then insert keeps at most one mapping row per book ID.
                resolver.delete(BookContentProvider.PageMappingHelper.getUri(),
                        "book_id = ? ", new String[] { bookId });
                resolver.insert(BookContentProvider.PageMappingHelper.getUri(),
                        value);
            }

        });

    }

    private void saveReadProgress() {
        // A book that failed to open has no progress to save.
        if (book == null)
            return;
        ((BookApplication) getApplication()).postExe(new Runnable() {
            @Override
            public void run() {
                ContentValues value = new ContentValues();
                ContentResolver resolver = getContentResolver();

                String productID = book.getProductID();
                // The percent, the mark text and the start offset are read from the factory when
                // the task runs.
                String bookProgress = pagefactory.getReadPercent();
                String progressText = pagefactory.getContentByMark();
                String where, sectionName;
                String[] whereArgs;

                value.clear();
                value.put("book_read_progress",
                        bookProgress);
                value.put(
                        "book_read_progress_text",
                        progressText);
                value.put("book_read_update_time",
                        String.valueOf(System.currentTimeMillis()));
                value.put("book_read_words",
                        pagefactory.getmMbBufBegin());
                sectionName = pagefactory.getmSectionName();
                value.put(
                        "book_read_section_name",
                        sectionName);
                where = String.format("%s%s",
                        "productid", "=?");
                whereArgs = new String[] { productID };
                // An update on the product's existing row. With no matching row, nothing is
                // written.
                resolver.update(BookUtils.getUri(mContext), value, where,
                        whereArgs);

                // The action_read_progress broadcast carries the product ID as bid plus the
                // percent and progress text just saved.
                Intent i = new Intent("action_read_progress");
                i.putExtra("bid", productID);
                i.putExtra("book_read_progress", bookProgress);
                i.putExtra("book_read_progress_text", progressText);
                sendBroadcast(i);
            }

        });

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sets the 4-minute timeout again, because onStop put back the user's value when the
        // screen was left.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_DELAY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Preferences are written at once. The mapping and progress saves are queued and run after
        // onStop returns.
        saveSharePreference();
        savePageMapping();
        saveReadProgress();
        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the most recently built submenu can be dismissed here.
        if (mSubMenuWindow != null && mSubMenuWindow.isShowing()) {
            mSubMenuWindow.dismiss();
        }
        unregisterReceiver(mReceiver);
        if (NetUtils.isAvailable(mContext)
                && mCloud.isCloudOpen() && book != null
                && pagefactory != null) {
            // The final progress upload sends the product ID, start offset, read percent and mark
            // content.
            new CloudTask(mContext, mCloud, DataAsyncTask.TASK_CLOUD_TYPE_UPDATE_PROGRESS, mCloud)
                    .execute(book.getProductID(), pagefactory.getmMbBufBegin(), pagefactory.getReadPercent(), pagefactory.getContentByMark());
        }
        if (cursor != null)
            cursor.close();
        // Puts the saved timeout back again, matching onStop.
        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);

    }

}
