/*
 * Runs a paged book search in the background. It builds the URL from the keyword and page and
 * reads "total", "pages" and "list" from the JSON reply. Total and pages go into static fields on
 * SearchActivity, and each list item is stored in the search table with its page number. The
 * method returns the total, NO_SEARCH_DATA for an empty list, 0 for an empty URL, and null for a
 * null keyword, a null reply or any failure.
 */
package com.netease.book.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.book.activity.SearchActivity;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.SearchResultItem;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask extends BaseDataAsyncTask<String, Void, Integer> {
    public static final String TAG = "SearchTask";
    public static final int NO_SEARCH_DATA = -1;
    public static final int SEARCH_PAGE_START = 0;
    public static final int SEARCH_PAGE_LENGTH = 20; 
    public static final int SEARCH_FIRST_PAGE_LENGTH = 100;

    public SearchTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected Integer doInBackground(String... params) {
        Logger.i("doing background");
        Integer result = null;
        // Both params are read up front, so callers must pass the keyword and the page.
        String keyWord = params[0];
        String currentPage = params[1];
        if (keyWord != null) {
            // Stays 0 if the URL is empty; null if the response cannot be read.
            result = 0;
            String url = getSearchUrl(keyWord, currentPage);
            if (!TextUtils.isEmpty(url)) {
                JSONObject jsonObj;
                try {
                    jsonObj = HttpUtils.getHttpJSONObjectResult(getHttpClient(), url, null, "GET");
                    if (jsonObj == null) {
                    	return null;
                    }
                    
                    // "total" and "pages" arrive as strings; a non-numeric value throws and is
                    // caught as a failed search.
                    result = Integer.valueOf(jsonObj.getString("total"));
                	// The activity's totals are set before the list is read, so they stay updated
                	// even if parsing the list fails afterwards.
                	SearchActivity.total = result.intValue();
                	SearchActivity.pages = Integer.valueOf(jsonObj.getString("pages")).intValue();
                	// getJSONArray throws when "list" is missing, so list is never null below and
                	// a missing list counts as a failure.
                	JSONArray list = jsonObj.getJSONArray("list");
                    if (list != null && list.length() > 0) {
                        int size = list.length();
                        ContentValues[] values = new ContentValues[size];
                        for (int i = 0; i < size; i++) {
                            SearchResultItem item = new SearchResultItem();
                            item.readFromJSONObject(list.getJSONObject(i));
                            values[i] = getContentValues(item, currentPage);
                        }
                        ContentResolver resolver = mContext.getContentResolver();
                        resolver.bulkInsert(BookContentProvider.SearchDbHelper.getUri(), values);
                    } else if (list.length() == 0) {
                    	// 没有搜索结果
                    	result = NO_SEARCH_DATA;
                    	// The finally block still runs and closes the client after this return.
                    	return result;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "doInBackground is error", e);
                    result = null;
                } finally {
                    Logger.i(TAG, "close http client");
                    closeHttpClient();
                }
            }
        }

        return result;
    }

    /**
     * Only the keyword is percent-encoded. The page is inserted as given. For example, "a b" and
     * "2" fill the two slots as "a%20b" and "2".
     */
    private String getSearchUrl(String keyWord, String currentPage) {
        // TODO:此处用字符串拼接的url应设置为静态常量
    	String formatStr = "http://c.bookapp.example/book/search/%s/%s.html";
        return String.format(formatStr, Uri.encode(keyWord), currentPage);
    }

    /**
     * 将某页的搜索结果转变为ContentValue
     * @param item
     * @param currentPage
     * @return
     */
    private ContentValues getContentValues(SearchResultItem item, String currentPage) {
        // The cpage column keeps each page's rows apart in the shared search table.
        ContentValues values = new ContentValues();
        values.put("cpage", currentPage);
        values.put("name", item.getName());
        values.put("sphoto", item.getsPhoto());
        values.put("author", item.getAuthor());
        values.put("keyname", item.getKeyName());
        values.put("posttime", item.getPostTime());
        values.put("pageview", item.getPageView());
        values.put("productid", item.getProductId());
        values.put("shortname", item.getShortName());
        return values;
    }
}
