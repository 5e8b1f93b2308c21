/*
 * Downloads the category index as a JSON array and parses each element into a BookCategory,
 * returning the list to the callback; nothing is written to the database. Null is returned for a
 * null or empty URL, a missing array, or a failure before the list is created.
 */
package com.netease.book.task;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.netease.book.model.BookCategory;
import com.netease.book.model.BookRank;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 分类加载的 task
 *
 */
public class CategoryTask extends BaseDataAsyncTask<String, Void, List<BookCategory>> {
    private static final String TAG = "CategoryTask";

    public CategoryTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected List<BookCategory> doInBackground(String... params) {
        if (params[0] == null) return null;
        final String url = params[0];
        Logger.i("Category url is" + url);
        List<BookCategory> books = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                JSONArray jsonAry = HttpUtils.getHttpJSONArrayResult(getHttpClient(), url, null, "GET");
                if (jsonAry != null) {
                    // The list exists before parsing starts, so an exception partway through
                    // returns the categories read before the failing element instead of null.
                    books = new ArrayList<BookCategory>(jsonAry.length());
                    for (int i = 0, size = jsonAry.length(); i < size; i++) {
                        BookCategory category = new BookCategory();
                        category.readFromJSONObject(jsonAry.getJSONObject(i));
                        books.add(category);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "doInBackGround error", e);
            } finally {
                // The client is closed on both the success and the failure path.
                closeHttpClient();
            }
        }
        return books;
    }

    private ContentValues getContentValues(BookRank bookinfo, String type) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("pid", bookinfo.getmPid());
        cv.put("tag", bookinfo.getmTag());
        cv.put("bid", bookinfo.getmBid());
        cv.put("name", bookinfo.getmName());
        cv.put("img", bookinfo.getmImgUrl());
        cv.put("author", bookinfo.getmAuthor());
        return cv;
    }
}
