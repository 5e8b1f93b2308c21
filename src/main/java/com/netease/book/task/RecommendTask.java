/*
 * Downloads a recommendation list in the background and stores it in the recommend table, tagging
 * each row with the type from RecommendUrlInfo. The reply is a top-level JSON array. Every element
 * except the last is parsed into a BookRecommend and added in one bulk insert. An empty URL
 * returns the type without a request.
 */
package com.netease.book.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookRecommend;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONArray;

/**
 * Returns the recommend type once rows are stored, null for a null or unreadable response, and ""
 * for an empty list.
 */
public class RecommendTask extends BaseDataAsyncTask<BookRecommend.RecommendUrlInfo, Void, String> {
    /**
     * 从网络上提取的推荐数据为20条
     */
    public static final int RECOMMEND_PAGE_LENGTH = 20;
    
    /**
     * This and the other page constants are not read inside this class.
     */
    public static final int RECOMMEND_PAGE_START = 0;
    
    /**
     * 推荐数据返回的页面大小
     */
    public static final String RECOMMEND_PAGE_SIZE = "";

    private static final String TAG = "RecommendTask";

    public RecommendTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected String doInBackground(BookRecommend.RecommendUrlInfo... params) {
        String result = null;
        if (params[0] == null) {
            return result;
        }

        String url = params[0].getRecommendUrl();
        // The type is both the tag written into each row and the success return value.
        result = params[0].getmType();

        Logger.i("recommend url is " + url);
        if (TextUtils.isEmpty(url)) {
            return result;
        }

        try {
            JSONArray list = HttpUtils.getHttpJSONArrayResult(getHttpClient(), url, null, "GET");
            if (list != null && list.length() > 0) {
                // 最后一项不作为推荐数据保存
                int size = list.length() - 1;
                ContentValues[] values = new ContentValues[size];
                for (int i = 0; i < list.length() - 1; i++) {
                    BookRecommend recommend = new BookRecommend();
                    recommend.readFromJSONObject(list.getJSONObject(i));
                    values[i] = getContentValues(recommend, result);
                }
                ContentResolver resolver = mContext.getContentResolver();
                resolver.bulkInsert(BookContentProvider.RecommendDbHelper.getUri(), values);
            } else if (list == null) {
                return null;
            } else if (list.length() == 0) {
                return "";
            } 
        } catch (Exception e) {
            // A failed load returns null, as a missing response does.
            Logger.e(TAG, "doInBackground error", e);
            result = null;
        } finally {
            closeHttpClient();
        }
        return result;
    }

    /**
     * 根据推荐结果生成ContentValues
     * 
     * @param recommend
     * @param type
     * @return
     */
    private ContentValues getContentValues(BookRecommend recommend, String type) {
        // Copies the BookRecommend fields into the recommend table's columns, with the type as the
        // tag.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("pid", recommend.getmPid());
        values.put("tag", recommend.getmTag());
        values.put("bid", recommend.getmBid());
        values.put("name", recommend.getmName());
        values.put("img", recommend.getmImgUrl());
        values.put("author", recommend.getmAuthor());
        return values;
    }
}
