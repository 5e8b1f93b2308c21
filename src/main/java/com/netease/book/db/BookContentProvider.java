/*
 * Declares the provider authority, database file name, version and the name of each table, and
 * builds one content URI per table through small nested holder classes. onCreate gives the base
 * provider a BookDatabaseHelper, which creates the schema for these table names. Callers such as
 * FileService get a table URI from a holder's getUri and pass it to a ContentResolver.
 */
package com.netease.book.db;

import android.net.Uri;

import com.netease.util.provider.BaseContentProvider;

/**
 * 数据库提供者
 *
 */
public class BookContentProvider extends BaseContentProvider {

    public static final String AUTHORITY = "com.netease.book";
    public static final String DATABASE_NAME = "netease_book.db";
    public static final String TABLE_LOCAL_BOOK = "t_local_book";
    public static final String TABLE_USER_LOCAL_BOOK = "t_user_local_book";
    public static final String TABLE_BOOK_MARKS = "t_book_marks";
    public static final String TABLE_USER_ACCOUNT = "t_user_account";
    public static final String TABLE_DOWNLOAD_LOG = "t_download_log";

    public static final String TABLE_BOOK_RANK = "t_book_rank";
    public static final String TABLE_BOOK_RECOMMEND = "t_book_recommend";
    public static final String TABLE_BOOK_CATEGORY_LIST = "t_book_category_list";
    public static final String TABLE_WEIBO_COMMENT = "t_weibo_comment";
    public static final String TABLE_ONLINE_SEARCH_RESULT = "t_online_search_result";
    public static final String TABLE_PAGE_MAPPING = "t_page_mapping";
    public static final int DATABASE_VERSION = 1;

    /**
     * Authority-only URI with no table path, unlike the per-table URIs built below.
     */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TAG = "BookContentProvider";

    @Override
    public boolean onCreate() {
        // Hands a new schema helper to the base provider; returning true reports that the provider
        // loaded.
        setSQLiteOpenHelper(new BookDatabaseHelper(getContext()));
        return true;
    }

    public static class BookMarksDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_BOOK_MARKS);
        }
    }

    public static class UserAccountDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_USER_ACCOUNT);
        }
    }

    public static class LocalBookDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_LOCAL_BOOK);
        }
    }

    public static class UserLocalBookDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_USER_LOCAL_BOOK);
        }
    }

    /**
     * FileService uses this URI to read and write per-thread download progress rows.
     */
    public static class DownloadDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_DOWNLOAD_LOG);
        }
    }

    public static class RankDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_BOOK_RANK);
        }
    }
    
    public static class RecommendDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_BOOK_RECOMMEND);
        }
    }
    
    public static class CategoryDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_BOOK_CATEGORY_LIST);
        }
    }
    
    public static class WeiboCommentDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_WEIBO_COMMENT);
        }
    }
    
    public static class SearchDbHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_ONLINE_SEARCH_RESULT);
        }
    }
    
    /**
     * Same pattern as the holders above, for the page mapping table.
     */
    public static class PageMappingHelper {
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "//" + TABLE_PAGE_MAPPING);
        }
    }
}
