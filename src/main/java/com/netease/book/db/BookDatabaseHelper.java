/*
 * Builds the SQLite schema behind BookContentProvider in netease_book.db at version 1.
 * SQLiteOpenHelper calls onCreate when the database has no schema yet; that method first drops
 * every table the provider names and then creates each one with its columns. onUpgrade only logs,
 * so raising the version leaves the existing tables and rows as they are.
 */
package com.netease.book.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.netease.util.Logger;

/**
 * 数据库帮助类
 *
 */

public class BookDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "BookDatabaseHelper";

	/**
	 * A null CursorFactory gives default cursors; the version constant decides when onUpgrade is
	 * called instead of onCreate.
	 */
	public BookDatabaseHelper(Context context) {
		super(context, BookContentProvider.DATABASE_NAME, null,
				BookContentProvider.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d(TAG, "creating new book database");
		// Dropping first means the CREATE TABLE statements without IF NOT EXISTS (user account,
		// bookmarks, page mapping) cannot fail on a leftover table.
		clear(db);
		// INTEGER PRIMARY KEY without AUTOINCREMENT aliases the rowid, so ids of deleted accounts
		// can be handed out again; islogin holds an integer flag.
		db.execSQL("CREATE TABLE "
				+ BookContentProvider.TABLE_USER_ACCOUNT
				+ " ("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY,"
				+ "username TEXT,"
				+ "password TEXT,"
				+ "islogin INTEGER "
				+ ");");
		// AUTOINCREMENT keeps bookmark ids from being reused after deletes.
		db.execSQL("CREATE TABLE "
				+ BookContentProvider.TABLE_BOOK_MARKS
				+ " ("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "book_id VARCHAR,"
				+ "mark_begin INTEGER,"
				+ "book_progress VARCHAR,"
				+ "read_date VARCHAR,"
				+ "content TEXT, icon INTEGER, type INTEGER, bookmark_id VARCHAR "+");");
		// Local book rows keep display state (checkbox, progress bar, selection) next to download
		// and reading progress.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ BookContentProvider.TABLE_LOCAL_BOOK
				+ " ("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY," + "productid VARCHAR,"
				+ "book_content NTEXT," + "book_image_dir VARCHAR,"
				+ "book_directory VARCHAR," + "book_foreground INTEGER,"
				+ "book_order INTEGER," + "book_type VARCHAR,"
				+ "book_show_checkbox INTEGER,"
				+ "book_show_progressbar INTEGER,"
				+ "book_show_progresstext INTEGER,"
				+ "book_progresstext VARCHAR," +

				"book_selected INTEGER," + "book_download_status VARCHAR,"
				+ "book_download_progress INTEGER,"
				+ "book_special_position INTEGER,"
				+ "book_read_progress VARCHAR,"
				+ "book_read_progress_text VARCHAR,"
				+ "book_read_words INTEGER," + "book_read_update_time VARCHAR,"
				+ "book_read_section_name VARCHAR" + ");");
		// Same column list as the local book table; a column change has to be made in both
		// statements.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ BookContentProvider.TABLE_USER_LOCAL_BOOK
				+ " ("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY," + "productid VARCHAR,"
				+ "book_content NTEXT," + "book_image_dir VARCHAR,"
				+ "book_directory VARCHAR," + "book_foreground INTEGER,"
				+ "book_order INTEGER," + "book_type VARCHAR,"
				+ "book_show_checkbox INTEGER,"
				+ "book_show_progressbar INTEGER,"
				+ "book_show_progresstext INTEGER,"
				+ "book_progresstext VARCHAR," +

				"book_selected INTEGER," + "book_download_status VARCHAR,"
				+ "book_download_progress INTEGER,"
				+ "book_special_position INTEGER,"
				+ "book_read_progress VARCHAR,"
				+ "book_read_progress_text VARCHAR,"
				+ "book_read_words INTEGER," + "book_read_update_time VARCHAR,"
				+ "book_read_section_name VARCHAR" + ");");
		// One row per download path and thread; the LONG type gets NUMERIC affinity in SQLite, and
		// FileService reads it back with getLong.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + BookContentProvider.TABLE_DOWNLOAD_LOG
                + " ( " + BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "download_path NTEXT, " + "download_thread_id INTEGER, " +
                "download_length LONG" + " );");
		// The rank, recommend and category tables below share exactly these columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + BookContentProvider.TABLE_BOOK_RANK
                + " ( " + BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "author NVARCHAR, " + "bid VARCHAR, "+ "img VARCHAR, "+ "name VARCHAR, "  + "pid VARCHAR, "+ "tag VARCHAR, "+ "type VARCHAR" + " );");
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + BookContentProvider.TABLE_BOOK_RECOMMEND
                + " ( " + BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "author NVARCHAR, " + "bid VARCHAR, "+ "img VARCHAR, "+ "name VARCHAR, "  + "pid VARCHAR, "+ "tag VARCHAR, "+ "type VARCHAR" + " );");
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + BookContentProvider.TABLE_BOOK_CATEGORY_LIST
                + " ( " + BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "author NVARCHAR, " + "bid VARCHAR, "+ "img VARCHAR, "+ "name VARCHAR, "  + "pid VARCHAR, "+ "tag VARCHAR, "+ "type VARCHAR" + " );");
		// Comment rows store all fields, including created_at, as text.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + BookContentProvider.TABLE_WEIBO_COMMENT
                + " ( " + BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "profile_image_url VARCHAR, "+ "name VARCHAR, "  + "text VARCHAR, "+ "created_at VARCHAR, "+ "source VARCHAR"  + " );");
		// NVARCHAR and NTEXT contain CHAR or TEXT, so SQLite gives them text affinity like
		// VARCHAR.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + BookContentProvider.TABLE_ONLINE_SEARCH_RESULT
                + " ( " + BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "author NVARCHAR, " + "productid VARCHAR, "+ "sphoto VARCHAR, "+ "name VARCHAR, "  + "posttime VARCHAR, "+ "keyname VARCHAR, "+ "pageview VARCHAR" +", "+ "cpage VARCHAR, "+ "shortname VARCHAR" + " );");
		// Maps a book position (begin) to a page number and section name for each book_id.
		db.execSQL("CREATE TABLE "
                + BookContentProvider.TABLE_PAGE_MAPPING
                + " ("+ BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_id VARCHAR, "
                + "begin INTEGER, "
                + "current_page INTEGER, "
                + "section_name NVARCHAR " + ");");
	}

	/**
	 * Drops all eleven provider tables; IF EXISTS makes each step a no-op when that table is
	 * missing.
	 */
	private void clear(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_USER_ACCOUNT);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_BOOK_MARKS);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_LOCAL_BOOK);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_USER_LOCAL_BOOK);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_DOWNLOAD_LOG);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_BOOK_RANK);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_BOOK_RECOMMEND);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_BOOK_CATEGORY_LIST);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_WEIBO_COMMENT);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_ONLINE_SEARCH_RESULT);
		db.execSQL("DROP TABLE IF EXISTS "
				+ BookContentProvider.TABLE_PAGE_MAPPING);
	}

	/**
	 * Only logs; no table is dropped or altered here, so rows survive a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
	}
}
