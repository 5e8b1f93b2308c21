/*
 * Fetches one category's book list as a JSON array from the URL in a CategoryDetailUrl. Each entry
 * is stored as a row in the category content provider, tagged with that category's type. The type
 * is returned so the callback knows which category was refreshed. A null result means there was no
 * parameter, no JSON array, or a failure.
 */
package com.netease.book.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookCategoryList;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONArray;

/**
 * 分类，下载分类的数据
 *
 */
public class CategoryListTask extends BaseDataAsyncTask<BookCategoryList.CategoryDetailUrl, Void, String> {
    private static final String TAG = "CategoryDetailTask";

    public static final int CATEGORY_PAGE_START = 0;
    public static final int CATEGORY_PAGE_LENGTH = 20;

    public CategoryListTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected String doInBackground(BookCategoryList.CategoryDetailUrl... params) {
        String type = null;
        if (params[0] == null) {
            return type;
        }
        final String url = params[0].getUrl();
        type = params[0].getType();
        Logger.i("categoryDetail url is " + url);
        // With an empty URL no request is made, yet the type is still returned.
        if (!TextUtils.isEmpty(url)) {
            try {
                JSONArray jsonAry = HttpUtils.getHttpJSONArrayResult(getHttpClient(), url, null, "GET");
                // An empty array writes nothing but still returns the type.
                if (jsonAry != null && jsonAry.length() > 0) {
                    int length = jsonAry.length();
                    // All rows are parsed first, then written in a single bulkInsert.
                    ContentValues[] cvs = new ContentValues[length];
                    for (int i = 0; i < length; i++) {
                        BookCategoryList categoryDetail = new BookCategoryList();

                        categoryDetail.readFromJSONObject(jsonAry.getJSONObject(i));
                        cvs[i] = getContentValues(categoryDetail, type);
                    }
                    ContentResolver resolver = mContext.getContentResolver();
                    resolver.bulkInsert(BookContentProvider.CategoryDbHelper.getUri(), cvs);
                }
                // 没有取到数据时不返回类型
                if (jsonAry == null) {
                    return null;
                }
            } catch (Exception e) {
                Logger.e(TAG, "doInBackground error", e);
                // A parsing or insert failure clears the type so the callback gets null.
                type = null;
            } finally {
                // Closes the client on every path through the try, including the early null
                // return.
                closeHttpClient();
            }
        }
        return type;
    }

    /**
     * Maps parsed fields onto the provider's columns; type comes from the request, not from the
     * JSON.
     */
    private ContentValues getContentValues(BookCategoryList categoryDetail, String type) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("pid", categoryDetail.getmPid());
        cv.put("tag", categoryDetail.getmTag());
        cv.put("bid", categoryDetail.getmBid());
        cv.put("name", categoryDetail.getmName());
        cv.put("img", categoryDetail.getmImgUrl());
        cv.put("author", categoryDetail.getmAuthor());
        return cv;
    }

}
